/*
 * Base for HTTP responses: pairs the status code with the typed response object and its class,
 * whose simple name becomes the result's intent.
 */
package com.fennerix.discovery.connector.comm;

/**
 * 
 * This class represents the AbstractHttpResponse Object
 */
public abstract class AbstractHttpResponse<T extends ResponseData> extends ConnectorResult {

	protected final int responseCode;
	protected final T responseObject;
	protected final Class<T> responseType;
	
	/**
	 * responseType must not be null, since its simple name is read before any field is set.
	 */
	public AbstractHttpResponse(String connectorReference, int httpResponseCode, T responseObject, Class<T> responseType) {
		super(connectorReference, responseType.getSimpleName());
		this.responseCode = httpResponseCode;
		this.responseObject = responseObject;
		this.responseType = responseType;
	}
	
	public int getResponseCode() {
		return responseCode;
	}

	public T getResponseObject() {
		return responseObject;
	}
	
	public Class<T> getResponseType() {
		return responseType;
	}


	/**
	 * Only status 204 counts as empty; any other code, even with a null responseObject, does not.
	 */
	@Override
	public boolean isEmpty() {
		if(this.getResponseCode() == 204)
			return true;
		return false;
	}

	@Override
	public String toString() {
		return "HttpResponse [connectorReference=" + getConnectorReference() + ", assetType=" + getIntent() + "]";
	}

	

}

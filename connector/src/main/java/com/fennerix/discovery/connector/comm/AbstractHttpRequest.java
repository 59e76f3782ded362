/*
 * Base for HTTP requests: stores the HTTP method and the ResponseData subclass expected back,
 * whose simple name becomes the entry's intent.
 */
package com.fennerix.discovery.connector.comm;

/**
 * This class represents a Request object for 
 * sending a HTTP Request
 */
public abstract class AbstractHttpRequest<T extends ResponseData> extends ConnectorEntry {
	
	protected final Class<T> responseClass;
    protected final HttpMethod httpMethod;
	
	/**
	 * With a null responseClass the intent is null; the one-argument constructor always takes this
	 * path.
	 */
	public AbstractHttpRequest(HttpMethod method, Class<T> responseClass){
		
		super(responseClass != null ? responseClass.getSimpleName() : null);
		this.httpMethod = method;
		this.responseClass = responseClass;
	}
	
	public AbstractHttpRequest(HttpMethod method){
		this(method,null);
	}
	
	public HttpMethod getRequestMethod() {
		return httpMethod;
	}

	public Class<T> getResponseClass() {
		return responseClass;
	}

	/**
	 * Only httpMethod takes part in hashCode and equals, which compares it by reference and
	 * requires the exact same runtime class, so two requests differing only in response class are
	 * equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((httpMethod == null) ? 0 : httpMethod.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		@SuppressWarnings("rawtypes")
		AbstractHttpRequest other = (AbstractHttpRequest) obj;
		if (httpMethod != other.httpMethod)
			return false;
		return true;
	}

	

}

/*
 * Describes one HTTP call relative to a connector's base URL: the URL suffix, an optional string
 * body, its content type and the accepted response type, on top of the method and response class
 * held by the parent. Equality and hash combine these fields with the parent's, so requests with
 * the same values compare equal.
 */
package com.fennerix.discovery.connector.http.requests;

import com.fennerix.discovery.connector.comm.AbstractHttpRequest;
import com.fennerix.discovery.connector.comm.HttpMethod;
import com.fennerix.discovery.connector.comm.ResponseData;
import com.fennerix.discovery.connector.http.MediaType;

public class HttpRequest<T extends ResponseData> extends AbstractHttpRequest<T> {

	protected final String subUrl;
	protected final String requestBody;
	protected final MediaType contentTypeHeader;
	protected final MediaType acceptHeader;

	public HttpRequest (String subUrl, String requestBody, HttpMethod httpMethod, Class<T> responseClass, MediaType contentTypeHeader, MediaType acceptHeader) {
		super(httpMethod, responseClass);
		this.subUrl = subUrl;
		this.requestBody = requestBody;
		this.contentTypeHeader = contentTypeHeader;
		this.acceptHeader = acceptHeader;
	}
	
	public HttpRequest (String subUrl, HttpMethod httpMethod, Class<T> responseClass, MediaType acceptHeader) {
		// A request without a body, so both body and content type are null.
		this(subUrl,null,httpMethod,responseClass,null,acceptHeader);
	}
	
	public String getSubUrl() {
		return subUrl;
	}

	public String getRequestBody() {
		return requestBody;
	}

	public MediaType getContentTypeHeader() {
		return contentTypeHeader;
	}

	public MediaType getAcceptHeader() {
		return acceptHeader;
	}

	@Override
	public String toString() {
		// Parts are joined with no separator, and a null body shows as "null".
		return subUrl+requestBody+httpMethod+responseClass.getSimpleName();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the parent's hash so method and response class take part, matching the
		// super.equals check in equals.
		int result = super.hashCode();
		result = prime * result + ((acceptHeader == null) ? 0 : acceptHeader.hashCode());
		result = prime * result + ((contentTypeHeader == null) ? 0 : contentTypeHeader.hashCode());
		result = prime * result + ((requestBody == null) ? 0 : requestBody.hashCode());
		result = prime * result + ((subUrl == null) ? 0 : subUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The exact class must match, so an instance of a subclass is never equal to a plain
		// HttpRequest with the same fields.
		if (getClass() != obj.getClass())
			return false;
		HttpRequest other = (HttpRequest) obj;
		// The two media types are compared with ==, so they match only when both fields point to
		// the same object or both are null.
		if (acceptHeader != other.acceptHeader)
			return false;
		if (contentTypeHeader != other.contentTypeHeader)
			return false;
		if (requestBody == null) {
			if (other.requestBody != null)
				return false;
		} else if (!requestBody.equals(other.requestBody))
			return false;
		if (subUrl == null) {
			if (other.subUrl != null)
				return false;
		} else if (!subUrl.equals(other.subUrl))
			return false;
		return true;
	}
}

/*
 * Builds the POST request that lists hosts in pages of 500, with the page size and start position
 * sent in a JSON body instead of the URL. execute passes the instance to the connector's
 * offset-paginated execution. Each later page comes from getNextRequest, which builds a new
 * request for the given offset.
 */
package com.fennerix.discovery.probe.nutanix.api.requests;

import com.fennerix.discovery.connector.comm.HttpMethod;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.MediaType;
import com.fennerix.discovery.connector.http.requests.OffsetBasedPaginatedHttpRequest;
import com.fennerix.discovery.connector.http.responses.ResponseIterator;
import com.fennerix.discovery.probe.nutanix.api.responses.HostsListData;

public class HostsListRequest extends
		OffsetBasedPaginatedHttpRequest<HostsListData.HostEntity, HostsListData> {

	private static final String SUB_URL = "api/nutanix/v3/hosts/list";
	private static final HttpMethod METHOD = HttpMethod.POST;
	private static final MediaType CONTENT_TYPE = MediaType.JSON;
	private static final MediaType ACCEPTS = MediaType.JSON;
	
	private static int nbrOfEntities = 500;
	private static int offset = 0;
	
	/**
	 * The body is built by concatenation. For example, length 500 and offset 500 give {  "kind":
	 * "host",  "length":500,  "offset":500}.
	 */
	private static String getPostParam(int length, int offset) {
		return new StringBuilder()		
				.append("{  \"kind\": \"host\",")
				.append("  \"length\":").append(length).append(",")
				.append("  \"offset\":").append(offset)
				.append("}")
				.toString();
	}

	/**
	 * Uses the static offset of 0, so listing begins with the first host.
	 */
	public HostsListRequest() {
		super(SUB_URL, getPostParam(nbrOfEntities, offset), METHOD, HostsListData.class, CONTENT_TYPE, ACCEPTS);
	}

	/**
	 * The parameter hides the static offset, so the caller's value goes into the body.
	 */
	public HostsListRequest(int offset) {
		super(SUB_URL, getPostParam(nbrOfEntities, offset), METHOD, HostsListData.class, CONTENT_TYPE, ACCEPTS);
	}

	@Override
	public ResponseIterator<HostsListData.HostEntity, HostsListData> execute(HttpConnector connector)
			throws HttpConnectorException {
		return connector.executePaginatedRequest(this);
	}

	@Override
	public HostsListRequest getNextRequest(int offset) {
		return new HostsListRequest(offset);
	}
}

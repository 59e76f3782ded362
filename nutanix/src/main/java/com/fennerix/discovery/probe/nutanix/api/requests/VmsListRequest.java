/*
 * Builds the POST request that lists VMs in pages of 500, sending the kind, page length and start
 * offset as a JSON body. execute passes the instance to the connector's offset-paginated
 * execution. getNextRequest creates a new request for each later offset.
 */
package com.fennerix.discovery.probe.nutanix.api.requests;

import com.fennerix.discovery.connector.comm.HttpMethod;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.MediaType;
import com.fennerix.discovery.connector.http.requests.OffsetBasedPaginatedHttpRequest;
import com.fennerix.discovery.connector.http.responses.ResponseIterator;
import com.fennerix.discovery.probe.nutanix.api.responses.VmsListData;

public class VmsListRequest extends
		OffsetBasedPaginatedHttpRequest<VmsListData.VMEntity, VmsListData> {

	private static final String SUB_URL = "api/nutanix/v3/vms/list";
	private static final HttpMethod METHOD = HttpMethod.POST;
	private static final MediaType CONTENT_TYPE = MediaType.JSON;
	private static final MediaType ACCEPTS = MediaType.JSON;
	
	private static int nbrOfEntities = 500;
	private static int offset = 0;
	
	/**
	 * Assembles the body by concatenation. For example, length 500 and offset 1500 give {  "kind":
	 * "vm",  "length":500,  "offset":1500}.
	 */
	private static String getPostParam(int length, int offset) {
		return new StringBuilder()		
				.append("{  \"kind\": \"vm\",")
				.append("  \"length\":").append(length).append(",")
				.append("  \"offset\":").append(offset)
				.append("}")
				.toString();
	}

	/**
	 * Uses the static offset of 0, so the first page begins at the first VM.
	 */
	public VmsListRequest() {
		super(SUB_URL, getPostParam(nbrOfEntities, offset), METHOD, VmsListData.class, CONTENT_TYPE, ACCEPTS);
	}

	/**
	 * The parameter shadows the static offset, so the body carries the caller's offset.
	 */
	public VmsListRequest(int offset) {
		super(SUB_URL, getPostParam(nbrOfEntities, offset), METHOD, VmsListData.class, CONTENT_TYPE, ACCEPTS);
	}

	@Override
	public ResponseIterator<VmsListData.VMEntity, VmsListData> execute(HttpConnector connector)
			throws HttpConnectorException {
		return connector.executePaginatedRequest(this);
	}

	@Override
	public VmsListRequest getNextRequest(int offset) {
		return new VmsListRequest(offset);
	}
}

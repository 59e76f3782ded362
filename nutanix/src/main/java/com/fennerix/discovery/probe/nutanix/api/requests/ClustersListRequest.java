/*
 * Builds the POST request that lists clusters one page at a time. Each instance carries a JSON
 * body naming the kind, a page length of 500 and a start offset, and execute hands the instance to
 * the connector as an offset-paginated request. getNextRequest does not change the current
 * request; it builds a fresh instance for the offset it is given.
 */
package com.fennerix.discovery.probe.nutanix.api.requests;

import com.fennerix.discovery.connector.comm.HttpMethod;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.MediaType;
import com.fennerix.discovery.connector.http.requests.OffsetBasedPaginatedHttpRequest;
import com.fennerix.discovery.connector.http.responses.ResponseIterator;
import com.fennerix.discovery.probe.nutanix.api.responses.ClustersListData;

public class ClustersListRequest extends
		OffsetBasedPaginatedHttpRequest<ClustersListData.ClusterEntity, ClustersListData> {

	private static final String SUB_URL = "api/nutanix/v3/clusters/list";
	private static final HttpMethod METHOD = HttpMethod.POST;
	private static final MediaType CONTENT_TYPE = MediaType.JSON;
	private static final MediaType ACCEPTS = MediaType.JSON;
	
	private static int nbrOfEntities = 500;
	private static int offset = 0;
		
	/**
	 * Assembles the body by plain concatenation. For example, length 500 and offset 1000 give {
	 * "kind": "cluster",  "length":500,  "offset":1000}.
	 */
	private static String getPostParam(int length, int offset) {
		return new StringBuilder()		
				.append("{  \"kind\": \"cluster\",")
				.append("  \"length\":").append(length).append(",")
				.append("  \"offset\":").append(offset)
				.append("}")
				.toString();
	}

	/**
	 * The static offset is 0, so the default request starts at the first cluster.
	 */
	public ClustersListRequest() {
		super(SUB_URL, getPostParam(nbrOfEntities, offset), METHOD, ClustersListData.class, CONTENT_TYPE, ACCEPTS);
	}

	/**
	 * The parameter shadows the static offset, so the body uses the value passed in rather than 0.
	 */
	public ClustersListRequest(int offset) {
		super(SUB_URL, getPostParam(nbrOfEntities, offset), METHOD, ClustersListData.class, CONTENT_TYPE, ACCEPTS);
	}

	@Override
	public ResponseIterator<ClustersListData.ClusterEntity, ClustersListData> execute(HttpConnector connector)
			throws HttpConnectorException {
		return connector.executePaginatedRequest(this);
	}

	@Override
	public ClustersListRequest getNextRequest(int offset) {
		return new ClustersListRequest(offset);
	}
}

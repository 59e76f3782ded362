/*
 * Builds the POST request that lists protection rules, 500 per page, with the kind, length and
 * offset sent as a JSON body. execute runs the instance as an offset-paginated request on the
 * given connector. getNextRequest builds a separate instance for each further offset, so no
 * request object is changed between pages.
 */
package com.fennerix.discovery.probe.nutanix.api.requests;

import com.fennerix.discovery.connector.comm.HttpMethod;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.MediaType;
import com.fennerix.discovery.connector.http.requests.OffsetBasedPaginatedHttpRequest;
import com.fennerix.discovery.connector.http.responses.ResponseIterator;
import com.fennerix.discovery.probe.nutanix.api.responses.ProtectionRulesListData;

public class ProtectionRulesListRequest extends
		OffsetBasedPaginatedHttpRequest<ProtectionRulesListData.ProctectionRuleEntity, ProtectionRulesListData> {

	private static final String SUB_URL = "api/nutanix/v3/protection_rules/list";
	private static final HttpMethod METHOD = HttpMethod.POST;
	private static final MediaType CONTENT_TYPE = MediaType.JSON;
	private static final MediaType ACCEPTS = MediaType.JSON;
	
	private static int nbrOfEntities = 500;
	private static int offset = 0;

	/**
	 * Concatenates the body text. For example, length 500 and offset 0 give {  "kind":
	 * "protection_rule",  "length":500,  "offset":0}.
	 */
	private static String getPostParam(int length, int offset) {
		return new StringBuilder()		
				.append("{  \"kind\": \"protection_rule\",")
				.append("  \"length\":").append(length).append(",")
				.append("  \"offset\":").append(offset)
				.append("}")
				.toString();
	}

	/**
	 * Sends the static offset of 0, so the first page starts at the first rule.
	 */
	public ProtectionRulesListRequest() {
		super(SUB_URL, getPostParam(nbrOfEntities, offset), METHOD, ProtectionRulesListData.class, CONTENT_TYPE, ACCEPTS);
	}

	/**
	 * This parameter shadows the static offset, so the value given here is the one written into
	 * the body.
	 */
	public ProtectionRulesListRequest(int offset) {
		super(SUB_URL, getPostParam(nbrOfEntities, offset), METHOD, ProtectionRulesListData.class, CONTENT_TYPE, ACCEPTS);
	}

	@Override
	public ResponseIterator<ProtectionRulesListData.ProctectionRuleEntity, ProtectionRulesListData> execute(HttpConnector connector)
			throws HttpConnectorException {
		return connector.executePaginatedRequest(this);
	}

	@Override
	public ProtectionRulesListRequest getNextRequest(int offset) {
		return new ProtectionRulesListRequest(offset);
	}
}

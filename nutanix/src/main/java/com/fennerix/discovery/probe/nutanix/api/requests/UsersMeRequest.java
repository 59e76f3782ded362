/*
 * Describes a single GET request to the users/me endpoint that expects a JSON reply mapped to
 * UsersMeData. There is no body and no pagination, so the inherited base-class behaviour is used
 * unchanged.
 */
package com.fennerix.discovery.probe.nutanix.api.requests;

import com.fennerix.discovery.connector.comm.HttpMethod;
import com.fennerix.discovery.connector.http.MediaType;
import com.fennerix.discovery.connector.http.requests.HttpRequest;
import com.fennerix.discovery.probe.nutanix.api.responses.UsersMeData;

public class UsersMeRequest extends HttpRequest<UsersMeData> {

	private static final String SUB_URL = "api/nutanix/v3/users/me";
	private static final HttpMethod METHOD = HttpMethod.GET;
	private static final MediaType ACCEPTS = MediaType.JSON;

	public UsersMeRequest() {
		super(SUB_URL, METHOD, UsersMeData.class, ACCEPTS);
	}
}

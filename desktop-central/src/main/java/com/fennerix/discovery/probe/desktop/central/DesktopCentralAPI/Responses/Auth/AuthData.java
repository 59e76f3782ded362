/*
 * Holds the auth_token that Jackson reads from the auth_data object of a login reply.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Auth;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthData {
	
	@JsonProperty("auth_token") private String authToken;

	public String getAuthToken() {
		return authToken;
	}
	
	
	

}

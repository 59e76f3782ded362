/*
 * Jackson target for a login reply; it only unwraps the nested authentication object.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Auth;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthResponse {

	@JsonProperty("authentication") private Authentication authentication;

	public Authentication getAuthentication() {
		return authentication;
	}
	
	
	
	
}

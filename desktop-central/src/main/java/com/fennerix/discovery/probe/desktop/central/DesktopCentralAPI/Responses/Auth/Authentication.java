/*
 * Groups the four parts of a login reply's authentication object, each bound by Jackson from its
 * snake_case key. A part absent from the JSON stays null, and its getter returns that null.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Auth;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Authentication {

	@JsonProperty("user_data") private UserData userData;
	@JsonProperty("user_permissions") private UserPermissions userPermissions;
	@JsonProperty("auth_data") private AuthData authData;
	@JsonProperty("two_factor_data") private TwoFactorData twoFactorData;
	
	public UserData getUserData() {
		return userData;
	}
	public UserPermissions getUserPermissions() {
		return userPermissions;
	}
	public AuthData getAuthData() {
		return authData;
	}
	public TwoFactorData getTwoFactorData() {
		return twoFactorData;
	}

}

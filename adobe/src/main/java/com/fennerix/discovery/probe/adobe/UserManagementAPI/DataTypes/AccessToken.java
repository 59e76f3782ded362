package com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * The IMS authentication token used by the Adobe API. It includes its validity
 * time and how it can be used
 * 
 *
 */
public class AccessToken {

	/**
	 * Unknown fields are not ignored here, so an unexpected field in the reply makes mapping fail
	 * and leaves no token.
	 */
	private String tokenType;
	private String accessToken;
	private int expiresIn;

	@JsonGetter("token_type")
	public String getTokenType() {
		return tokenType;
	}

	@JsonGetter("access_token")
	public String getAccessToken() {
		return accessToken;
	}

	@JsonGetter("expires_in")
	public int getExpiresIn() {
		return expiresIn;
	}

}

/*
 * Pairs the integration's client ID, given out as the API key, with an IMS access token object;
 * getAccessToken reads the token string from that object on every call.
 */
package com.fennerix.discovery.probe.adobe.UserManagementAPI;

import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.AccessToken;

/**
 * What every User Management API request is sent with: the integration's client ID as the API key
 * (x-api-key) and the IMS access token (Authorization: Bearer).
 */
public class UserManagementAPIAuth {

	private final String apiKey;
	private final AccessToken token;

	public UserManagementAPIAuth(String clientID, AccessToken token) {
		this.apiKey = clientID;
		this.token = token;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getAccessToken() {
		return token.getAccessToken();
	}
}

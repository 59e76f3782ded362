/*
 * Holds one deserialized value, the authentication type of the signed-in user. The field has no
 * getter, so deserialization only fills it in.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The signed-in user under authentication.user_data. Nothing reads it; other user keys the server
 * sends are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserData {

	@JsonProperty("auth_type") private AuthType authType;

}

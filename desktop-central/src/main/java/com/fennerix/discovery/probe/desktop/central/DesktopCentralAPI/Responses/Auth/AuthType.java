/*
 * Maps the authentication type text of API replies to an enum constant and back to display text.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

public enum AuthType {
	
	LOCAL_AUTHENTICATION, UNKNOWN_AUTHENTICATION;
	
	@JsonCreator
	public static AuthType forValue(String value) {
		// Jackson passes the JSON string here, and matching ignores case: "LOCAL AUTHENTICATION"
		// gives LOCAL_AUTHENTICATION, and any other text gives UNKNOWN_AUTHENTICATION.
		switch (value.toLowerCase()) {
		case "local authentication": return LOCAL_AUTHENTICATION;
		default: return UNKNOWN_AUTHENTICATION;	
		}
	}
	
	@Override
	public String toString() {
		// For the local constant, the display text is the reverse of forValue.
		switch (this) {
		case LOCAL_AUTHENTICATION: return "Local Authentication";
		case UNKNOWN_AUTHENTICATION: return "Unknown Authentication";
		default:
			String string = "Unknown UserType \"" + name() + "\"";
			Logger logger = LoggerFactory.getLogger(AuthType.class);
			logger.debug(string);
			return string;
		}
	}
}

/*
 * Carries the is_TwoFactor_Enabled flag; because the field is a primitive, a missing key reads as
 * false.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Auth;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TwoFactorData {
	
	@JsonProperty("is_TwoFactor_Enabled") private boolean isTwoFactorEnabled;
	
	public boolean getIsTwoFactorEnabled() {
		return isTwoFactorEnabled;
	}
	

}

/*
 * Holds the two fields of an authentication failure reply and joins them into a readable line; the
 * token request decodes non-2xx replies into this type.
 */
package com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.PrettyError;

/**
 * Unique error object sent back for Authentication failures from Adobe
 * 
 *
 */
public class AuthFail implements PrettyError {

	private String errorDescription;
	private String error;

	@JsonGetter("error_description")
	public String getErrorDescription() {
		return errorDescription;
	}

	@JsonGetter("error")
	public String getError() {
		return error;
	}

	@Override
	public String prettyError() {
		// Never returns null: both fields give "error: description", a single field gives that
		// field alone, and neither gives "Unknown reason".
		String responseError = null;
		if (this.errorDescription != null && this.error != null) {
			responseError = this.error + ": " +  this.errorDescription;
		} else if (this.errorDescription != null) {
			responseError = this.errorDescription;
		} else if (this.error != null) {
			responseError = this.error;
		} else {
			responseError = "Unknown reason";
		}
		return responseError;
	}
}

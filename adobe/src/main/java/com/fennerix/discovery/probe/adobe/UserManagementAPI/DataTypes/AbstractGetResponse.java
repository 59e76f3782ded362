/*
 * Base for decoded API replies that carry a status and an optional message, joined into one error
 * line by prettyError.
 */
package com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.PrettyError;

import java.util.Optional;

abstract class AbstractGetResponse implements PrettyError {

	private RequestStatus result;
	private String message;

	@JsonGetter("result")
	public RequestStatus getResult() {
		return this.result;
	}

	@JsonGetter("message")
	public Optional<String> getMessage() {
		return Optional.ofNullable(this.message);
	}

	@Override
	public String prettyError() {
		// Starts empty, so a reply with neither field yields "" and never null; with both fields
		// set, the output is the status text, " : ", then the message.
		String response = "";
		if (this.result != null && this.message != null) {
			response = this.result.toString() + " : " + this.message;
		} else if (this.result != null) {
			response = this.result.toString();
		} else if (this.message != null) {
			response = this.message;
		}
		return response;
	}

}

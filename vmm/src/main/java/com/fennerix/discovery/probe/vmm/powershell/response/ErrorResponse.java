/*
 * An error result whose message joins the lines with newlines and strips the trailing one, so
 * ["a","b"] gives "a\nb"; null lines give a null message.
 */
package com.fennerix.discovery.probe.vmm.powershell.response;

import java.util.List;

public class ErrorResponse extends AbstractResponse {

	public ErrorResponse(String commandId, List<String> lines) {
		super(commandId, lines);
	}

	public String getErrorMessage() {
		String errorMessage = null;
		if (getLines() != null) {
			errorMessage = "";
			for (String line : getLines()) {
				errorMessage += line + "\n";
			}
			errorMessage = errorMessage.replaceAll("\n$", "");
		}
		return errorMessage;
	}
}

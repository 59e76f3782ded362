/*
 * An ErrorResponse subtype adding no behaviour, so callers can tell it apart by type.
 */
package com.fennerix.discovery.probe.vmm.powershell.response;

import java.util.List;

public class TimeoutErrorResponse extends ErrorResponse {

	public TimeoutErrorResponse(String commandId, List<String> lines) {
		super(commandId, lines);
	}
}

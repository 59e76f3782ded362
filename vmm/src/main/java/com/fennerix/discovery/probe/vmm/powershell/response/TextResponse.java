/*
 * A plain-text result, built either pending with no lines or holding the output lines, through the
 * base class.
 */
package com.fennerix.discovery.probe.vmm.powershell.response;

import java.util.List;

public class TextResponse extends AbstractResponse {

	// Pending
	public TextResponse(String commandId, boolean isPending) {
		super(commandId, isPending);
	}

	public TextResponse(String commandId, List<String> lines) {
		super(commandId, lines);
	}
}

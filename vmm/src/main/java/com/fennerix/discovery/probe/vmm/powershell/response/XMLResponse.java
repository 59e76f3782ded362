/*
 * An XML result, built either pending with no lines or holding the output lines, through the base
 * class.
 */
package com.fennerix.discovery.probe.vmm.powershell.response;

import java.util.List;

public class XMLResponse extends AbstractResponse {

	// Pending
	public XMLResponse(String commandId, boolean isPending) {
		super(commandId, isPending);
	}

	public XMLResponse(String commandId, List<String> lines) {
		super(commandId, lines);
	}

}

/*
 * Holds the outcome of one shell command: its command identifier, the output lines and a pending
 * flag. The pending constructor leaves the lines null and marks the response pending, while the
 * other constructor stores the given list as is.
 */
package com.fennerix.discovery.probe.vmm.powershell.response;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractResponse {
	private String commandId;
	private List<String> lines = new ArrayList<String>();
	private boolean isPending = false;

	// Pending
	public AbstractResponse(String commandId, boolean isPending) {
		this(commandId, (List<String>) null);
		this.isPending = true;
	}

	public AbstractResponse(String commandId, List<String> lines) {
		this.commandId = commandId;
		this.lines = lines;
	}

	/**
	 * @return the commandId
	 */
	public String getCommandId() {
		return this.commandId;
	}

	/**
	 * @return the lines
	 */
	public List<String> getLines() {
		return this.lines;
	}

	public String getLinesAsString() {
		int size = 0;
		if (this.lines != null)
			for (String l : this.lines) {
				// Each line counts one extra character for the newline appended below, so
				// ["ab","c"] sizes the builder to 5 and yields "ab\nc\n".
				size += l.length() + 1;
			}
		StringBuilder text = new StringBuilder(size);
		if (getLines() != null)
			for (String l : getLines())
				text.append(l + "\n");
		return text.toString();
	}

	public boolean isPending() {
		return this.isPending;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName()
				+ " (ID: "
				+ this.commandId
				+ "):"
				+ (this.lines == null ? "" : (" " + this.lines.toString()));
	}

}

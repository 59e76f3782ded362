/*
 * Checked exception carrying a message and optionally a cause, for failures in discovery node
 * management.
 */
package com.fennerix.discovery.node.manager;

public class DiscoveryManagerException extends Exception {

	private static final long serialVersionUID = -5064298868821709348L;

	public DiscoveryManagerException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

	public DiscoveryManagerException(String msg) {
		super(msg);
	}

}

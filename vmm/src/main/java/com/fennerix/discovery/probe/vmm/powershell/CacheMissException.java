/*
 * Unchecked signal that a cache holds no response for a requested command id.
 */
package com.fennerix.discovery.probe.vmm.powershell;

public class CacheMissException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CacheMissException(String msg) {
		super(msg);
	}
}

package com.fennerix.discovery;

/**
 * Critical errors, going into these should be uncommon.
 *
 */
public class CriticalProbeError extends Error {
	/**
	 * Being an Error, this passes through catch (Exception) handlers and stops only where Error or
	 * Throwable is caught.
	 */
	private static final long serialVersionUID = -3382820009097473012L;

	public CriticalProbeError(String message, Throwable cause) {
		super(message, cause);
	}

	public CriticalProbeError(String message) {
		super(message);
	}
}

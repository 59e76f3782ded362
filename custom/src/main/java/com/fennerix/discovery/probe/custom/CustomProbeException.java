/*
 * Checked exception for custom probe code, such as a verifier with no real check; each constructor
 * passes its arguments straight to Exception.
 */
package com.fennerix.discovery.probe.custom;

public class CustomProbeException extends Exception {

	public CustomProbeException() {
	}

	public CustomProbeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public CustomProbeException(String message, Throwable cause) {
		super(message, cause);
	}

	public CustomProbeException(String s) {
		super(s);
	}

	public CustomProbeException(Throwable cause) {
		super(cause);
	}
}

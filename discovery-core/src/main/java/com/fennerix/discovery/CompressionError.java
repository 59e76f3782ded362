/*
 * A CriticalProbeError raised when compressing or decompressing fails, with an optional cause.
 */
package com.fennerix.discovery;

public class CompressionError extends CriticalProbeError {
	private static final long serialVersionUID = -8204917751342357854L;

	public CompressionError(String s, Throwable t) {
		super(s, t);
	}

	public CompressionError(String s) {
		super(s);
	}	
	
}

package com.fennerix.discovery.probe.veeam;

/**
 * An XML column of the Veeam database that could not be read.
 */
public class VeeamDocumentException extends Exception {
	private static final long serialVersionUID = 1L;

	public VeeamDocumentException(String message) {
		super(message);
	}
}

/*
 * A checked exception for a failed directory operation; it always carries a message and the
 * underlying cause.
 */
package com.fennerix.ldap;

/**
 * A directory operation failed.
 */
public class LDAPServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public LDAPServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}

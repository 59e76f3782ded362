package com.fennerix.discovery.cred.annotations;

/**
 * The group a credential field belongs to.
 */
public enum FieldCategory {
	GENERAL,
	CONNECTION,
	AUTHENTICATION
}

package com.fennerix.discovery.cred.annotations;

/**
 * How the value of a credential field is entered.
 */
public enum FieldType {
	STRING,
	PASSWORD,
	TEXTAREA,
	ENUM,
	BOOLEAN,
	/** a PEM private key (or key pair) */
	PRIVATEKEY,
	/** a PEM certificate */
	CERTIFICATE,
	SERVICESPEC,
	TAG
}

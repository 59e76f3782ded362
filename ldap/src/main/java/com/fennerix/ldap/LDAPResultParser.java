/*
 * Pulls the hex code that follows "data " in the diagnostic message of a bind result and maps it
 * to a fixed English reason. Codes not in the table, messages without a code, and a null result
 * all give null.
 */
package com.fennerix.ldap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.directory.api.ldap.model.message.LdapResult;

/**
 * Reads the Active Directory reason code from a bind result's diagnostic message, for example
 * "80090308: LdapErr: DSID-0C0903A9, comment: AcceptSecurityContext error, data 52e, v1db1".
 */
public class LDAPResultParser {

	/**
	 * Word boundaries on both sides keep the match from starting inside a longer word. The digits
	 * may be in either case.
	 */
	private static final Pattern DATA_CODE = Pattern.compile("\\bdata ([0-9a-fA-F]+)\\b");

	/**
	 * Keys are lower-case, so the matched code is lower-cased before the lookup.
	 */
	private static final Map<String, String> REASONS = new HashMap<>();

	static {
		REASONS.put("525", "User not found");
		REASONS.put("52e", "Invalid credentials");
		REASONS.put("530", "Not permitted to log on at this time");
		REASONS.put("531", "Not permitted to log on at this workstation");
		REASONS.put("532", "Password expired");
		REASONS.put("533", "Account disabled");
		REASONS.put("701", "Account expired");
		REASONS.put("773", "User must reset password");
		REASONS.put("775", "Account locked out");
	}

	/**
	 * May be null; getHumanReadableError checks for that.
	 */
	private final LdapResult result;

	public LDAPResultParser(LdapResult result) {
		this.result = result;
	}

	/**
	 * The reason in words, or null when the message carries no known code.
	 */
	public String getHumanReadableError() {
		final String message = result != null ? result.getDiagnosticMessage() : null;
		if (message == null) {
			return null;
		}
		final Matcher m = DATA_CODE.matcher(message);
		// Only the first "data" match counts. For example, "data 52E" is lower-cased to "52e",
		// which maps to "Invalid credentials", while "data 999" is not in the table and gives
		// null.
		return m.find() ? REASONS.get(m.group(1).toLowerCase(Locale.ROOT)) : null;
	}
}

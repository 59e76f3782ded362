/*
 * Wraps a DN, or text that may not be one, for use in hash-based collections. Equality and hash
 * come from a single lower-cased key computed at construction, while toString returns the trimmed
 * text as given.
 */
package com.fennerix.ldap;

import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.name.Dn;

/**
 * A DN as a map key. Two SimpleDns are equal when their DNs differ only in case and in spacing
 * around separators. A string that is no DN (a memberUid value, for example) is kept as its
 * lower-cased text, so it can still be looked up and matches nothing else.
 */
public final class SimpleDn {

	private final String name;
	private final String key;
	/**
	 * Transient, so it is null after deserialization and toDn then parses name again.
	 */
	private transient Dn dn;

	public SimpleDn(Dn dn) {
		// A null Dn stands for the empty DN, which gives name and key "".
		this.dn = dn != null ? dn : Dn.EMPTY_DN;
		this.name = this.dn.getName().trim();
		this.key = this.dn.getNormName().toLowerCase();
	}

	public SimpleDn(String dn) {
		this.name = dn != null ? dn.trim() : "";
		Dn parsed = null;
		try {
			parsed = new Dn(this.name);
		} catch (LdapInvalidDnException e) {
			// not a DN: keep the text
		}
		this.dn = parsed;
		// Text that fails to parse leaves dn null, so every toDn call retries the parse and
		// throws.
		this.key = parsed != null ? parsed.getNormName().toLowerCase() : this.name.toLowerCase();
	}

	/**
	 * The parsed DN. For a string that is no DN this throws IllegalStateException.
	 */
	public Dn toDn() {
		if (dn == null) {
			try {
				dn = new Dn(name);
			} catch (LdapInvalidDnException e) {
				throw new IllegalStateException("Not a DN: " + name, e);
			}
		}
		return dn;
	}

	@Override
	public boolean equals(Object o) {
		return o == this || (o instanceof SimpleDn && key.equals(((SimpleDn) o).key));
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}

/*
 * Parses a multi-entry search-base option into DN strings against an optional base DN. Each entry
 * is validated and, if needed, completed with the base. Any invalid entry or base makes the
 * constructor throw, so an instance only exists with a fully parsed list.
 */
package com.fennerix.ldap;

import java.util.ArrayList;
import java.util.List;

import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.ldap.model.name.Rdn;

/**
 * The search bases of an option value: DNs separated by ';' or line breaks. An entry without DC
 * components that is not under the base DN (for example "OU=Sales") is taken relative to the
 * base DN.
 */
public class SearchBaseDns {

	private final List<String> searchBaseDns = new ArrayList<>();

	/**
	 * @throws IllegalArgumentException when an entry is no DN
	 */
	public SearchBaseDns(String baseDn, String optionValue) {
		// A null option leaves the list empty rather than null.
		if (optionValue == null) {
			return;
		}
		Dn base = null;
		try {
			if (baseDn != null && !baseDn.isBlank()) {
				base = new Dn(baseDn.trim());
			}
		} catch (LdapInvalidDnException e) {
			throw new IllegalArgumentException("Invalid base DN '" + baseDn + "': " + e.getMessage(), e);
		}
		for (String part : optionValue.split("[;\\r\\n]+")) {
			final String s = part.trim();
			if (s.isEmpty()) {
				continue;
			}
			try {
				Dn dn = new Dn(s);
				// With base "DC=corp,DC=local", "OU=Sales" becomes "OU=Sales,DC=corp,DC=local",
				// while "OU=IT,DC=corp,DC=local" and "CN=X,DC=other" are kept as typed. With no
				// base, no entry is completed.
				if (base != null && !dn.equals(base) && !dn.isDescendantOf(base) && !hasDcComponent(dn)) {
					dn = new Dn(s + "," + base.getName());
				}
				searchBaseDns.add(dn.getName());
			} catch (LdapInvalidDnException e) {
				throw new IllegalArgumentException("Invalid search base DN '" + s + "': " + e.getMessage(), e);
			}
		}
	}

	private static boolean hasDcComponent(Dn dn) {
		for (Rdn rdn : dn) {
			if ("dc".equalsIgnoreCase(rdn.getType())) {
				return true;
			}
		}
		return false;
	}

	public List<String> getSearchBaseDnStrings() {
		return searchBaseDns;
	}
}

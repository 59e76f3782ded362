/*
 * Derives candidate base DNs from a root DSE entry. It gathers the values of three naming-context
 * attributes in a fixed order and drops the configuration and schema partitions and any empty or
 * unparsable DN. It returns each remaining DN once, in first-seen order.
 */
package com.fennerix.ldap;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.name.Dn;

/**
 * Facts about a directory read from its root DSE.
 */
public final class LDAPServiceUtil {

	private LDAPServiceUtil() {
	}

	/**
	 * The DNs that may serve as base DN: defaultNamingContext, rootDomainNamingContext and the
	 * namingContexts, without the configuration and schema partitions. Empty for a null root DSE.
	 */
	public static Set<Dn> getPossibleDomains(LDAPEntry rootDse) {
		final Set<Dn> result = new LinkedHashSet<>();
		if (rootDse == null) {
			return result;
		}
		// These are compared as SimpleDn keys, so a match ignores case and spacing: "CN=Schema,
		// CN=Configuration" excludes "cn=schema,cn=configuration".
		final Set<SimpleDn> excluded = new LinkedHashSet<>();
		for (String name : new String[] { "configurationNamingContext", "schemaNamingContext" }) {
			final String dn = rootDse.getObjectAsString(name);
			if (dn != null) {
				excluded.add(new SimpleDn(dn));
			}
		}
		final Set<String> candidates = new LinkedHashSet<>();
		for (String name : new String[] { "defaultNamingContext", "rootDomainNamingContext", "namingContexts" }) {
			final Set<String> values = rootDse.getObjectAsStrings(name);
			if (values != null) {
				candidates.addAll(values);
			}
		}
		final Set<SimpleDn> seen = new LinkedHashSet<>();
		for (String candidate : candidates) {
			try {
				final Dn dn = new Dn(candidate);
				final SimpleDn key = new SimpleDn(dn);
				// size() > 0 skips the empty root DN. seen.add comes last, so only DNs that passed
				// the other checks are recorded as seen.
				if (dn.size() > 0 && !excluded.contains(key) && seen.add(key)) {
					result.add(dn);
				}
			} catch (LdapInvalidDnException e) {
				// not a DN
			}
		}
		return result;
	}
}

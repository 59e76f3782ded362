/*
 * Reads a group's name and member list from its entry, using the shared lookups of LDAPObject.
 */
package com.fennerix.ldap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A group entry.
 */
public class LDAPGroup extends LDAPObject {

	public LDAPGroup(LDAPServiceType serviceType, LDAPObjectIdType idType, LDAPEntry entry) {
		super(serviceType, idType, entry);
	}

	/** cn, else sAMAccountName, else name. */
	public String getGroupName() {
		return firstOf("cn", "sAMAccountName", "name");
	}

	/**
	 * The members: DNs from member and uniqueMember (without the "#'...'B" unique identifier) and
	 * account names from memberUid. Never null.
	 */
	public List<String> getUserIds() {
		// Members are added in a fixed order (member, uniqueMember, memberUid). Duplicates across
		// the three are not removed.
		final List<String> ids = new ArrayList<>();
		addAll(ids, entry.getObjectAsStrings("member"));
		final Set<String> unique = entry.getObjectAsStrings("uniqueMember");
		if (unique != null) {
			for (String value : unique) {
				// Strips a trailing unique identifier: "uid=a,dc=test#'01'B" becomes
				// "uid=a,dc=test". The i > 0 test keeps a value that starts with "#'".
				final int i = value.lastIndexOf("#'");
				ids.add(i > 0 && value.endsWith("'B") ? value.substring(0, i) : value);
			}
		}
		addAll(ids, entry.getObjectAsStrings("memberUid"));
		return ids;
	}

	private static void addAll(List<String> ids, Set<String> values) {
		if (values != null) {
			ids.addAll(values);
		}
	}
}

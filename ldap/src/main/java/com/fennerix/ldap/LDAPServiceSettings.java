/*
 * Holds the connection and search settings of one directory and derives the user and group filters
 * from the directory kind. Everything is fixed at construction except the base DN, which a
 * connecting service may overwrite once it has read the root DSE. password() varies the password
 * by returning a new object rather than changing this one.
 */
package com.fennerix.ldap;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Where and how to reach a directory. Plain data, so it can be kept in a probe cache.
 */
public class LDAPServiceSettings {

	private static final String AD_USERS_FILTER = "(&(objectCategory=person)(objectClass=user))";
	private static final String AD_GROUPS_FILTER = "(objectClass=group)";
	private static final String LDAP_USERS_FILTER = "(|(objectClass=inetOrgPerson)(objectClass=posixAccount))";
	private static final String LDAP_GROUPS_FILTER =
			"(|(objectClass=groupOfNames)(objectClass=groupOfUniqueNames)(objectClass=posixGroup))";

	private LDAPServiceType ldapType;
	private String ldapHost;
	private Integer ldapPort;
	private LDAPConnectionType connectionType;
	private LDAPBindMethod bindMethod;
	private LDAPGroupResolveMode groupResolveMode;
	private String baseDn;
	/**
	 * Keeps insertion order and holds no duplicates. It stays null when the constructor got null,
	 * which is distinct from an empty set.
	 */
	private Set<String> searchBaseDns;
	private String username;
	private String password;

	public LDAPServiceSettings(LDAPServiceType ldapType, String ldapHost, Integer ldapPort,
			LDAPConnectionType connectionType, LDAPBindMethod bindMethod, LDAPGroupResolveMode groupResolveMode,
			String baseDn, List<String> searchBaseDns, String username, String password) {
		this.ldapType = ldapType;
		this.ldapHost = ldapHost;
		this.ldapPort = ldapPort;
		this.connectionType = connectionType;
		this.bindMethod = bindMethod;
		this.groupResolveMode = groupResolveMode;
		this.baseDn = baseDn;
		// Copying into a LinkedHashSet drops repeated DNs but keeps first-seen order, so [a, b, a]
		// becomes {a, b}. The caller's list itself is not kept.
		this.searchBaseDns = searchBaseDns != null ? new LinkedHashSet<>(searchBaseDns) : null;
		this.username = username;
		this.password = password;
	}

	/**
	 * A copy with the given password.
	 */
	public LDAPServiceSettings password(String password) {
		// The set is turned back into a list so the public constructor can be reused. Because the
		// set has no duplicates and keeps its order, the copy gets the same search bases in the
		// same order.
		return new LDAPServiceSettings(ldapType, ldapHost, ldapPort, connectionType, bindMethod, groupResolveMode,
				baseDn, searchBaseDns != null ? List.copyOf(searchBaseDns) : null, username, password);
	}

	public LDAPServiceType getLdapType() {
		return ldapType;
	}

	public String getLdapHost() {
		return ldapHost;
	}

	public Integer getLdapPort() {
		return ldapPort;
	}

	public LDAPConnectionType getConnectionType() {
		return connectionType;
	}

	public String getBaseDn() {
		return baseDn;
	}

	/** Set by the service when it resolves the base DN itself. */
	public void setBaseDn(String baseDn) {
		this.baseDn = baseDn;
	}

	/** The search bases that replace the base DN for most queries; null or empty for none. */
	public Set<String> getSearchBaseDns() {
		return searchBaseDns;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/** The filter that finds user accounts in this kind of directory. */
	public String getUsersFilter() {
		// Only AD gets the Active Directory filters; LDAP and a null type both get the generic
		// ones.
		return ldapType == LDAPServiceType.AD ? AD_USERS_FILTER : LDAP_USERS_FILTER;
	}

	/** The filter that finds groups in this kind of directory. */
	public String getGroupsFilter() {
		return ldapType == LDAPServiceType.AD ? AD_GROUPS_FILTER : LDAP_GROUPS_FILTER;
	}
}

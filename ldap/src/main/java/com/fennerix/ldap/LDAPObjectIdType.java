/*
 * Names the text forms for GUIDs and SIDs; V1 is the only form.
 */
package com.fennerix.ldap;

/**
 * The form in which object IDs (GUIDs and SIDs) are given out as text.
 */
public enum LDAPObjectIdType {
	/** GUIDs in the standard text form (first three groups little-endian), SIDs as S-1-5-21-... */
	V1;

	/**
	 * Returns V1, the only constant.
	 */
	public static LDAPObjectIdType getLatest() {
		return V1;
	}
}

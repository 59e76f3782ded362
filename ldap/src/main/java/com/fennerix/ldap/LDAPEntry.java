/*
 * One directory entry: its DN in several forms and typed readers over its attribute values.
 * LDAPObject and LDAPComputer build their getters on this interface.
 */
package com.fennerix.ldap;

import java.util.Set;

import org.apache.directory.api.ldap.model.name.Dn;

/**
 * One directory entry. Attribute names are looked up ignoring case and options (";binary"), and
 * every getter returns null when the attribute is absent.
 */
public interface LDAPEntry {

	/** The DN as the server returned it. */
	String getDn();

	/** The DN with its first {@code level} RDNs removed (1 gives the parent), or null when it is too short. */
	String getDn(int level);

	SimpleDn getSimpleDn();

	/**
	 * The parsed DN. LDAPObject.getDomain walks its RDNs to collect the DC parts.
	 */
	Dn getRealDn();

	/** The attribute names, lower-cased. */
	Set<String> getAttributeNames();

	/** The objectClass values as the server spelled them. */
	Set<String> getObjectClasses();

	/** The first value: a String, or a byte[] for binary attributes. */
	Object getObject(String name);

	/** All values (String or byte[]). */
	<T> Set<T> getObjects(String name);

	/**
	 * The string reader behind the name getters. firstOf in LDAPObject treats null and blank
	 * values alike as missing.
	 */
	String getObjectAsString(String name);

	/**
	 * Returns null rather than an empty set when the attribute is absent; LDAPGroup checks for
	 * that before adding.
	 */
	Set<String> getObjectAsStrings(String name);

	/** The first value as a number; null when it is not one. */
	Long getObjectAsLong(String name);

	/** TRUE or FALSE as a Boolean; null for anything else. */
	Boolean getObjectAsBoolean(String name);

	/**
	 * The first value as milliseconds since 1970: GeneralizedTime, or a Windows FILETIME count of
	 * 100 ns since 1601. 0 and the largest value ("never") give null.
	 */
	Long getObjectAsTimeStamp(String name);

	/** The first value as SID text (S-1-5-21-...). */
	String getObjectAsSID(String name);

	/** Same as {@link #getObjectAsSID(String)}. */
	String getObjectAsSIDValue(String name);

	Set<String> getObjectAsSIDValues(String name);

	/** The first value, binary values as hex digits. */
	String getObjectAsHexValue(String name);

	Set<String> getObjectAsHexValues(String name);

	/** The first value as GUID text. */
	String getObjectAsGUID(String name);
}

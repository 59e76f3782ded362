/*
 * One open connection to a directory. The root DSE is read when it connects, searches are streamed
 * page by page, each result is turned into an LDAPEntry with ranged values merged, and dispose
 * ends the session.
 */
package com.fennerix.ldap;

import com.fennerix.ldap.impl.LDAPEntryImpl;

import java.util.Iterator;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;

/**
 * A connection to one directory.
 */
public interface LDAPService {

	/**
	 * The settings the connection was opened with.
	 */
	LDAPServiceSettings getSettings();

	/**
	 * The ID form used to render GUIDs and SIDs from this directory.
	 */
	LDAPObjectIdType getIdType();

	/** The subschema entry with its objectClasses and attributeTypes, or null when the server names none. */
	LDAPEntryImpl getSchema() throws LdapException;

	/** The root DSE read when the service connected. */
	LDAPEntryImpl getRootDse() throws LdapException;

	/**
	 * The entries a search finds, page by page; continuation references are skipped. A failure
	 * while iterating is thrown as an unchecked exception.
	 */
	Iterator<SearchResultEntry> searchAsync(SearchRequest request) throws LdapException;

	/** The entry as plain data, with ranged values (member;range=...) fetched and merged. */
	LDAPEntry getLDAPEntry(SearchResultEntry entry);

	/** Unbinds and closes the connection; calling it again does nothing. */
	void dispose();
}

package com.fennerix.discovery.service;

import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.scope.GenericCredentialEntry;

import java.util.List;

/**
 * Persistent storage of credentials.
 * Implementers of this may appropriately retrieve these credentials
 * That is, from an external persistent store
 */
public interface CredentialStore {
	/**
	 * @param target The target for which to retrieve credentials
	 * @param probeName The probe for which to retrieve credentials
	 * @return A list of the relevant credentials
	 */
	public List<GenericCredentialEntry> getCredentialEntriesFor(Target target, String probeName);
	/**
	 * @param spec Connection specification including target, and credential hints to prefer for the connection
	 * @param probeName The probe for which to retrieve credentials
	 * @return A list of the relevant credentials
	 */
	public List<GenericCredentialEntry> getCredentialEntriesFor(PlatformTargetSpec spec, String probeName);
}

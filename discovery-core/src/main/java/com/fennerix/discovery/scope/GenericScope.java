/*
 * A credential store that also exposes its target entries, the targets active for an aggregator
 * ID, and a copy.
 */
package com.fennerix.discovery.scope;

import com.fennerix.discovery.Target;
import com.fennerix.discovery.service.CredentialStore;

import java.util.Set;

public interface GenericScope extends CredentialStore {

	public Set<GenericTargetEntry> getTargetEntries();

	public Set<Target> getActiveTargets(String aggregatorId);
	
	public GenericScope copy();

}

/*
 * Base for the ways a schedule narrows the discovery scope. Subclasses filter node constraints,
 * cut a DiscoveryScope down to their share, and copy themselves. The protected helpers prune
 * credentials by splitting them into those with at least one platform that needs no target and
 * those whose platforms all need one.
 */
package com.fennerix.discovery.schedule;

import com.fennerix.discovery.cred.PlatformDescriptor;
import com.fennerix.discovery.node.DiscoveryNodeConstraints;
import com.fennerix.discovery.scope.CredentialEntry;
import com.fennerix.discovery.scope.DiscoveryScope;
import com.fennerix.discovery.scope.PlatformEntry;
import com.fennerix.discovery.scope.TargetEntry;

import java.util.Set;

public abstract class AbstractScheduleScope {
	public abstract Set<DiscoveryNodeConstraints> 
		filterConstraints(Set<DiscoveryNodeConstraints> nodeConstraints);
	
	public abstract DiscoveryScope getSubSet(DiscoveryScheduleManager discoveryScheduleManager, 
			DiscoveryScope discoveryScope);
	
	public abstract AbstractScheduleScope copy();
	
	/**
	 * True as soon as one platform of the credential does not need a target, as judged by
	 * PlatformDescriptor.needsTarget. A credential with no platforms gives false.
	 */
	protected boolean hasAnyNoTargetPlatform(CredentialEntry credentialEntry) {
		for(PlatformEntry platform : credentialEntry.getPlatforms()) {
			if(!PlatformDescriptor.needsTarget(platform.getName())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Removes credentials whose platforms all need a target and that have no attached target,
	 * whether enabled or not. Credentials with a target-free platform are kept even when
	 * unattached. The passed scope itself is changed and returned.
	 */
	protected DiscoveryScope removeUnattachedCredentials(DiscoveryScope discoveryScope) {
		for(final CredentialEntry credentialEntry : discoveryScope.getCredentials()) {
			if(hasAnyNoTargetPlatform(credentialEntry)) {
				continue;
			}
			
			final Set<TargetEntry> attached = discoveryScope.getAttached(credentialEntry);
			if(!attached.isEmpty()) {
				continue;
			}
			
			discoveryScope.removeCredential(credentialEntry);
		}
		
		return discoveryScope;
	}

	/**
	 * The opposite pruning: every enabled credential with a target-free platform is removed, while
	 * disabled credentials and those needing targets stay.
	 */
	protected DiscoveryScope removeNoTargetCredentials(DiscoveryScope discoveryScope) {
		for (CredentialEntry credentialEntry : discoveryScope.getCredentials()) {
			if (credentialEntry.isDisabled()) {
				continue;
			}

			if (!hasAnyNoTargetPlatform(credentialEntry)) {
				continue;
			}

			discoveryScope.removeCredential(credentialEntry);
		}

		return discoveryScope;
	}
}

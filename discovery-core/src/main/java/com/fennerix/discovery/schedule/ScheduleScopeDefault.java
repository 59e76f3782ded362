/*
 * Catch-all schedule scope that takes what the other schedules' scopes leave over. getSubSet
 * starts from a copy of the discovery scope. When schedules are active, it asks each non-default
 * schedule scope for its subset, detaches those pairings and removes their credentials that have a
 * target-free platform. It then prunes the targets and credentials left without use.
 * getCredentialIds and getTargetIds run the same computation on the session manager's current
 * scope and collect the ids.
 */
package com.fennerix.discovery.schedule;

import com.fennerix.discovery.PlatformTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.node.DiscoveryNodeConstraints;
import com.fennerix.discovery.scope.CredentialEntry;
import com.fennerix.discovery.scope.DiscoveryScope;
import com.fennerix.discovery.scope.GenericScope;
import com.fennerix.discovery.scope.TargetEntry;
import com.fennerix.discovery.session.DiscoverySessionManager;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ScheduleScopeDefault extends AbstractScheduleScope {
	/**
	 * Because the id is constant, every instance equals every other and shares one hash code.
	 */
	private final String id = "defaultscope";
	
	public ScheduleScopeDefault() {}

	@Override
	public ScheduleScopeDefault copy() {
		return new ScheduleScopeDefault();
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		ScheduleScopeDefault other = (ScheduleScopeDefault) obj;
		if(id == null) {
			if(other.id != null)
				return false;
		} else if(!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public Set<DiscoveryNodeConstraints> filterConstraints(Set<DiscoveryNodeConstraints> nodeConstraints) {
		return nodeConstraints;
	}

	/**
	 * Returns the part of the discovery scope that is not covered by the
	 * scopes of the other schedules. If schedules are not active then all of
	 * the discoveryScope is used.
	 */
	@Override
	public DiscoveryScope getSubSet(final DiscoveryScheduleManager discoveryScheduleManager,
			final DiscoveryScope discoveryScope) {
		final DiscoveryScope subSet = discoveryScope.copy();
		
		if(!discoveryScheduleManager.isSchedulesActive()) {
			return subSet;
		}
		
		final List<DiscoverySchedule> schedules = discoveryScheduleManager.getDiscoverySchedules();
		for(final DiscoverySchedule schedule : schedules) {
			// Default scopes are skipped so this scope does not subtract itself, and schedules
			// with a null scope contribute nothing.
			if(schedule.getScope() == null || (schedule.getScope() instanceof ScheduleScopeDefault)) {
				continue;
			}
			
			// Each other scope is given the original scope, not the shrinking copy, so what it
			// claims does not depend on the order of the schedules.
			final DiscoveryScope scopeSubSet = schedule.getScope().getSubSet(discoveryScheduleManager, discoveryScope);
			
			for(final TargetEntry targetEntry : scopeSubSet.getTargets()) {
				// A target entry holding any PlatformTarget is skipped, so its credential pairings
				// stay in the default scope even when another schedule covers them.
				boolean machineOnly = false;
				
				for(final Target target: targetEntry.getTargets()) {
					if(!(target instanceof PlatformTarget)) {
						continue;
					}
					
					machineOnly = true;
				}
				
				if(machineOnly) {
					continue;
				}
				
				final Set<CredentialEntry> attachedCredentials = scopeSubSet.getAttached(targetEntry);
				for(final CredentialEntry credentialEntry : attachedCredentials) {
					// Exceptions from detach are swallowed, and the loop goes on with the next
					// pairing.
					try {
						subSet.detach(credentialEntry, targetEntry);
					} catch (Exception e) {
					}
				}
			}
			
			for(final CredentialEntry credentialEntry : scopeSubSet.getCredentials()) {
				// Credentials whose platforms all need targets lose only their pairings in the
				// detach step above. Only credentials with a target-free platform are removed
				// whole.
				if(!hasAnyNoTargetPlatform(credentialEntry)) {
					continue;
				}
				
				subSet.removeCredential(credentialEntry);
			}
		}
		
		// Targets that are disabled, or enabled with no credential left attached, are removed. Any
		// exception skips that target.
		for(final TargetEntry targetEntry : subSet.getTargets()) {
			try {
				if(!targetEntry.isDisabled()) {
					final Set<CredentialEntry> attachedCredentials = subSet.getAttached(targetEntry);
					if(!attachedCredentials.isEmpty()) {
						continue;
					}
				}
				
				subSet.removeTarget(targetEntry);
			} catch (Exception e) {}
		}

		// Credentials with a target-free platform survive unless disabled, while the others
		// survive only when enabled and still attached. Example: an enabled credential needing
		// targets, whose only target was claimed by another schedule, was detached above and so is
		// removed here.
		for(final CredentialEntry credentialEntry : subSet.getCredentials()) {
			if(hasAnyNoTargetPlatform(credentialEntry)) {
				if(credentialEntry.isDisabled()) {
					subSet.removeCredential(credentialEntry);
				}
			} else {
				try {
					if(credentialEntry.isDisabled()) {
						subSet.removeCredential(credentialEntry);
					} else {
						final Set<TargetEntry> attachedTargets = subSet.getAttached(credentialEntry);
						if(!attachedTargets.isEmpty()) {
							continue;
						}
					
						subSet.removeCredential(credentialEntry);
					}
				} catch (Exception e) {}
			}
		}

		return subSet;
	}

	public Set<Long> getCredentialIds(final DiscoverySessionManager discoverySessionManager,
			final DiscoveryScheduleManager discoveryScheduleManager) {
		// A LinkedHashSet keeps the ids in the scope's iteration order without repeats.
		final Set<Long> credentialIds = new LinkedHashSet<Long>();
		
		final GenericScope discoveryScope = discoverySessionManager.getDiscoveryScope();
		// A session scope that is not a DiscoveryScope gives an empty set.
		if(!(discoveryScope instanceof DiscoveryScope)) {
			return credentialIds;
		}
		
		final DiscoveryScope subSet = getSubSet(discoveryScheduleManager, (DiscoveryScope) discoveryScope);
		for(final CredentialEntry credentialEntry : subSet.getCredentials()) {
			credentialIds.add(credentialEntry.getId());
		}
		
		return credentialIds;
	}
	
	public Set<Long> getTargetIds(final DiscoverySessionManager discoverySessionManager,
			final DiscoveryScheduleManager discoveryScheduleManager) {
		final Set<Long> targetIds = new LinkedHashSet<Long>();
		
		final GenericScope discoveryScope = discoverySessionManager.getDiscoveryScope();
		if(!(discoveryScope instanceof DiscoveryScope)) {
			return targetIds;
		}
		
		final DiscoveryScope subSet = getSubSet(discoveryScheduleManager, (DiscoveryScope) discoveryScope);
		for(final TargetEntry targetEntry : subSet.getTargets()) {
			targetIds.add(targetEntry.getId());
		}
		
		return targetIds;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}

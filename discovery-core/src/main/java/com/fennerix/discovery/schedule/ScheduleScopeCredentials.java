/*
 * Schedule scope limited to a chosen list of credential ids. getSubSet copies the discovery scope
 * and drops every credential not in the list, then drops the targets left with no attached
 * credential. A null list keeps the whole copied scope. Node constraints pass through unchanged.
 */
package com.fennerix.discovery.schedule;

import com.fennerix.discovery.node.DiscoveryNodeConstraints;
import com.fennerix.discovery.scope.CredentialEntry;
import com.fennerix.discovery.scope.DiscoveryScope;
import com.fennerix.discovery.scope.TargetEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ScheduleScopeCredentials extends AbstractScheduleScope {
	private final List<Long> credentialIds;

	public ScheduleScopeCredentials(final List<Long> credentialIds) {
		// A null list means no restriction. An empty list instead removes every credential in
		// getSubSet, and then every target.
		this.credentialIds = credentialIds != null? new ArrayList<Long>(credentialIds) : null; 
	}

	@Override
	public ScheduleScopeCredentials copy() {
		return new ScheduleScopeCredentials(credentialIds);
	}

	/**
	 * Returns a new scope built from the given ids and leaves this one unchanged.
	 */
	public ScheduleScopeCredentials credentials(List<Long> credentialIds) {
		return new ScheduleScopeCredentials(credentialIds);
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		ScheduleScopeCredentials other = (ScheduleScopeCredentials) obj;
		if(credentialIds == null) {
			if(other.credentialIds != null)
				return false;
		} else if(!credentialIds.equals(other.credentialIds))
			return false;

		return true;
	}

	@Override
	public Set<DiscoveryNodeConstraints> filterConstraints(Set<DiscoveryNodeConstraints> nodeConstraints) {
		return nodeConstraints;
	}

	public List<Long> getCredentialIds() {
		return credentialIds;
	}

	@Override
	public DiscoveryScope getSubSet(DiscoveryScheduleManager discoveryScheduleManager,
			DiscoveryScope discoveryScope) {
		// All removals below act on the scope returned by copy(), not on the argument.
		final DiscoveryScope subSet = discoveryScope.copy();

		if (credentialIds == null) {
			return subSet;
		}

		for(final CredentialEntry credentialEntry : subSet.getCredentials()) {
			// Matching uses List.contains, so an id must equal a Long in the list, and repeated
			// ids in the list make no difference.
			if(credentialIds.contains(credentialEntry.getId())) {
				continue;
			}

			subSet.removeCredential(credentialEntry);
		}

		// This runs after credential removal so that targets whose only credentials were dropped
		// are removed as well.
		for(final TargetEntry targetEntry : subSet.getTargets()) {
			if(!subSet.getAttached(targetEntry).isEmpty()) {
				continue;
			}

			subSet.removeTarget(targetEntry);
		}

		return subSet;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((credentialIds == null) ? 0 : credentialIds.hashCode());

		return result;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ":[Credentials:" + credentialIds + "]";
	}
}

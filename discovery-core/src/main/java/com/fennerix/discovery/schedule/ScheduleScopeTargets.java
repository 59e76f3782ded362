package com.fennerix.discovery.schedule;

import com.fennerix.discovery.node.DiscoveryNodeConstraints;
import com.fennerix.discovery.scope.DiscoveryScope;
import com.fennerix.discovery.scope.TargetEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Schedule scope whose targets are defined via target IDs.
 * A target can not be included in this case, other than being specifically named in the list.
 */
public class ScheduleScopeTargets extends AbstractScheduleScope {
    /**
     * List of target IDs.
     */
    private final List<Long> targetIds;

    public ScheduleScopeTargets(List<Long> targetIds) {
        // The list is copied; a null list stays null and means every target is kept.
        this.targetIds = targetIds == null ? null : new ArrayList<>(targetIds);
    }

    @Override
    public ScheduleScopeTargets copy() {
        return new ScheduleScopeTargets(targetIds);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ScheduleScopeTargets other = (ScheduleScopeTargets) obj;
        if (targetIds == null) {
            if (other.targetIds != null)
                return false;
        } else if (!targetIds.equals(other.targetIds))
            return false;
        return true;
    }

    @Override
    public Set<DiscoveryNodeConstraints> filterConstraints(Set<DiscoveryNodeConstraints> constraints) {
        // Target-ID scopes never narrow node constraints, so the input set is returned as it is.
        return constraints;
    }

    @Override
    public DiscoveryScope getSubSet(DiscoveryScheduleManager scheduleManager, DiscoveryScope discoveryScope) {
        // copy of whole scope which will be edited
        DiscoveryScope res = discoveryScope.copy();
        // Null keeps everything, while an empty list removes every entry.
        if (targetIds == null) {
            // null -> all targets are included
            return res;
        }
        // Entries are matched only by their own ID. Unlike the proxy scope, entries with platform
        // targets are not kept unless listed.
        for (TargetEntry te : res.getTargets()) {
            // if TE ID is not present the whole target entry must be removed
            if (!targetIds.contains(te.getId())) {
                res.removeTarget(te);
            }
        }
        // This runs after the target removals so the credential cleanup sees the reduced scope.
        res = removeUnattachedCredentials(res);
        res = removeNoTargetCredentials(res);
        return res;
    }

    public List<Long> getTargetIds() {
        return targetIds;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((targetIds == null) ? 0 : targetIds.hashCode());
        return result;
    }

    /**
     * Returns a new scope; this one is unchanged.
     */
    public ScheduleScopeTargets targetIds(List<Long> targetIds) {
        return new ScheduleScopeTargets(targetIds);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":[Targets:" + this.targetIds +"]";
    }

}

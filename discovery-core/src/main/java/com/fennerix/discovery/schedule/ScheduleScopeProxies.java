package com.fennerix.discovery.schedule;

import com.fennerix.discovery.PlatformTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.node.DiscoveryNodeConstraints;
import com.fennerix.discovery.scope.DiscoveryScope;
import com.fennerix.discovery.scope.TargetEntry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Schedule scope defined by proxy IDs. All targets that would be contacted via the specified proxies
 * are included in the discovery scope.
 */
public class ScheduleScopeProxies extends AbstractScheduleScope {
    /**
     * List of proxy IDs to be used
     */
    private final List<String> proxyIds;

    /**
     * The list is copied so later changes to the caller's list do not affect this scope. A null
     * list stays null and means no proxy restriction.
     */
    public ScheduleScopeProxies(List<String> proxyIds) {
        this.proxyIds = proxyIds == null ? null : new ArrayList<>(proxyIds);
    }

    /**
     * The constructor copies the list again, so the copy and this instance never share a list.
     */
    @Override
    public ScheduleScopeProxies copy() {
        return new ScheduleScopeProxies(proxyIds);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ScheduleScopeProxies other = (ScheduleScopeProxies) obj;
        // List.equals compares element by element, so the same proxy IDs in a different order are
        // not equal.
        if (proxyIds == null) {
            if (other.proxyIds != null)
                return false;
        } else if (!proxyIds.equals(other.proxyIds))
            return false;
        return true;
    }

    @Override
    public Set<DiscoveryNodeConstraints> filterConstraints(Set<DiscoveryNodeConstraints> constraints) {
        // A null list returns the input set itself, not a copy. An empty list yields an empty set.
        if (proxyIds == null) {
            return constraints;
        }
        // A LinkedHashSet keeps the input order of the constraints that pass the filter.
        Set<DiscoveryNodeConstraints> result = new LinkedHashSet<>();
        for (DiscoveryNodeConstraints constraint : constraints) {
            if (proxyIds.contains(constraint.getProxyId())) {
                result.add(constraint);
            }
        }
        return result;
    }

    public List<String> getProxyIds() {
        return this.proxyIds;
    }

    @Override
    public DiscoveryScope getSubSet(DiscoveryScheduleManager scheduleManager, DiscoveryScope discoveryScope) {
        // copy of whole scope which will be edited
        DiscoveryScope res = discoveryScope.copy();
        // This differs from an empty list, which removes every entry that has no platform target.
        if (proxyIds == null) {
            // null -> all targets are included
            return res;
        }

        // iterate over all entries in the copied scope
        for (TargetEntry te : res.getTargets()) {
            // anything with a platform target is taken as fake proxy
            boolean isPlatTargetUsed = false;
            // One PlatformTarget is enough to keep the entry, whatever its proxy ID.
            for (Target tg : te.getTargets()) {
                if (tg instanceof PlatformTarget) {
                    isPlatTargetUsed = true;
                }
            }
            // if it is not fake proxy and its proxy ID is not in the list,
            // then targets for such entry have to be removed from the schedule copy
            if (!isPlatTargetUsed && !proxyIds.contains(te.getProxyId())) {
                res.removeTarget(te);
            }
        }

        // The credential cleanup runs only after all target removals, so it sees the final target
        // set.
        res = removeUnattachedCredentials(res);
        res = removeNoTargetCredentials(res);
        return res;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only proxyIds is hashed, matching equals.
        result = prime * result + ((proxyIds == null) ? 0 : proxyIds.hashCode());
        return result;
    }

    /**
     * Despite its setter-like name, this returns a new scope and leaves this one unchanged.
     */
    public ScheduleScopeProxies proxyIds(List<String> proxyIds) {
        return new ScheduleScopeProxies(proxyIds);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":[Proxies:" + this.proxyIds + "]";
    }

}

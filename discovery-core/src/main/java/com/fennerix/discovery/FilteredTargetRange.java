/*
 * Represents an IPv4 address range from start to end with the addresses in an exclude set removed.
 * The constructor flattens TargetSet entries into their members. getTargets then builds and caches
 * the filtered targets in address order. The count, membership test, equality and hash all take
 * the exclude set into account.
 */
package com.fennerix.discovery;

import com.fennerix.validation.ip.IPAddressValidator;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This is a TargetRange that leaves out the targets of an exclude set
 */
public class FilteredTargetRange extends TargetRange {

    /** Exclude set */
    private final Set<Target> skip = new HashSet<Target>();

    public FilteredTargetRange(TargetRange range, Set<Target> skip) {
        super(range.getStartAddress(), range.getEndAddress(), range.isUseCidrNotation());
        // A TargetSet in the exclude set adds its members, so skip.contains can match the
        // single-address targets built in getTargets.
        for (Target excludeTarget : skip) {
            if (excludeTarget instanceof TargetSet) {
                this.skip.addAll(((TargetSet) excludeTarget).getTargets());
            } else {
                this.skip.add(excludeTarget);
            }
        }
    }

    /**
     * @return the exclude list
     */
    public Set<Target> getSkip() {
        return skip;
    }

    @Override
    public Set<Target> getTargets() {
        if (targets == null) {
            targets = new LinkedHashSet<Target>();
            for (long i = getStartAddress(); i <= getEndAddress(); i++) {
                String ipv4Address = IPAddressValidator.get().longToIpv4(i);
                Target currentTarget = new Target(ipv4Address);
                if (!skip.contains(currentTarget)) {
                    targets.add(currentTarget);
                }
            }
        }
        return targets;
    }

    @Override
    public long getNumTargetAddresses() {
        // Counts after exclusion, so this builds the whole target set; for the example above it
        // returns 2, not 3.
        return getTargets().size();
    }

    @Override
    public boolean includes(Target t) {
        if (super.includes(t) && !skip.contains(t)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj) && this.skip.equals(((FilteredTargetRange) obj).skip)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Multiplying the hashes folds the exclude set in, so equal ranges with different skip
        // sets usually hash differently.
        return super.hashCode() * skip.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + "(skip:" + skip.size() + ")";
    }

}

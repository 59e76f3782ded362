/*
 * Holds one immutable list of targets with its id, creation time, identifier, description, enabled
 * flag, proxy id and the targets to skip. Setter-style methods each build a new entry with one
 * field replaced, keeping the id and creation time, so callers must use the returned object.
 * Equality and hash code depend on the id alone, so all versions of one entry are equal and
 * replace each other in sets and maps. Address counting expands targets recursively and subtracts
 * the expanded skip targets.
 */
package com.fennerix.discovery.integration.datasource;

import com.fennerix.discovery.Target;
import com.fennerix.discovery.scope.GenericTargetEntry;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class TargetsEntry implements GenericTargetEntry {

    private final long id;
    /**
     * Creation time in epoch milliseconds, set by the public constructor and carried over by every
     * copy.
     */
    private final long created;
    private final Set<Target> targets;
    private final String identifier;
    private final String description;
    private final boolean enabled;
    private final String proxyId;
    /**
     * Targets excluded when counting addresses; never null once constructed.
     */
    private final Set<Target> skip;

    private TargetsEntry(final long id, final long created, final Collection<Target> targets, final String identifier,
        final String description, final boolean enabled, final String proxyId, final Set<Target> skip) {
        this.id = id;
        this.identifier = identifier;
        this.created = created;
        // Both sets are copied, so later changes to the caller's collections don't reach the
        // entry, and a null collection becomes an empty set.
        this.targets = targets != null ? new HashSet<>(targets) : new HashSet<Target>(0);
        this.skip = skip != null ? new HashSet<>(skip) : new HashSet<Target>(0);
        this.description = description;
        this.enabled = enabled;
        this.proxyId = proxyId;
    }

    public TargetsEntry(final long id, final String identifier, final Target... targets) {
        // New entries start disabled, with the current time, the given identifier and no description,
        // proxy or skip targets.
        this(id, System.currentTimeMillis(), Arrays.asList(targets), identifier, null, false, null, null);
    }

    public TargetsEntry description(final String description) {
        // getTargets() gives an unmodifiable view, which the constructor copies again into a fresh
        // set.
        return new TargetsEntry(id, created, getTargets(), identifier, description, this.enabled, proxyId, skip);
    }

    public TargetsEntry enabled(final boolean enable) {
        return new TargetsEntry(this.id, this.created, this.getTargets(), this.identifier, this.description, enable,
            this.proxyId, this.skip);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TargetsEntry other = (TargetsEntry) obj;
        // Only the id is compared: two entries with the same id but different targets, state or
        // proxy are equal.
        if (this.id == other.id) {
            return true;
        }
        return false;
    }

    public long getCreated() {
        return created;
    }

    public String getdescription() {
        return description;
    }

    public long getId() {
        return this.id;
    }

    /**
     * Get the identifier
     *
     * @return a short identifier for this target list.
     */
    public String getIdentifier() {
        // Without an identifier, the target set's toString is used with its brackets removed, e.g.
        // targets a and b give "a, b", in HashSet iteration order.
        return identifier != null ? identifier
            : this.getTargets().toString().replace("[", "").replace("]", "");
    }

    /**
     * @return the number of addresses that this entry covers.
     */
    public long getNumTargetAddresses() {
        // Counts distinct items after recursive expansion: if the targets expand to 4 items and a
        // skip target expands to 1 of them, the result is 3. An item reached from several targets
        // is counted once.
        final Set<Target> set = new HashSet<>();
        for (final Target t : this.getTargets()) {
            set.addAll(t.getTargetsRecursive());
        }
        for (final Target t : this.getSkipTargets()) {
            set.removeAll(t.getTargetsRecursive());
        }
        return set.size();
    }

    /**
     * @return the proxy identifier
     */
    @Override
    public String getProxyId() {
        return this.proxyId;
    }

    /**
     * @return Targets that will be excluded
     */
    public Set<Target> getSkipTargets() {
        return skip != null ? skip : Collections.emptySet();
    }

    @Override
    public Set<Target> getTargets() {
        // Read-only view over the internal set; callers cannot add or remove targets through it.
        return Collections.unmodifiableSet(this.targets);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals.
        return Objects.hash(id);
    }

    public TargetsEntry identifier(final String val) {
        return new TargetsEntry(this.id, this.created, this.getTargets(), val, description, this.enabled, this.proxyId,
            this.skip);
    }

    /**
     * @return true if enabled
     */
    @Override
    public boolean enabled() {
        return this.enabled;
    }

    public TargetsEntry proxyId(final String val) {
        return new TargetsEntry(this.id, this.created, this.getTargets(), this.identifier, description, this.enabled,
            val, this.skip);
    }

    public TargetsEntry skipTargets(final Set<Target> val) {
        return new TargetsEntry(this.id, this.created, this.targets, this.identifier, description, this.enabled,
            this.proxyId, val);
    }

    public TargetsEntry targets(final Set<Target> val) {
        return new TargetsEntry(this.id, this.created, val, identifier, description, this.enabled,
            this.proxyId, this.skip);
    }

    @Override
    public String toString() {
        String s = null;
        if (this.identifier != null) {
            s = add(s, "identifier:" + this.identifier);
        }
        if (this.enabled) {
            s = add(s, "enabled");
        }
        if (this.description != null) {
            s = add(s, "description:" + this.description);
        }
        if (this.proxyId != null) {
            s = add(s, "proxy:" + this.proxyId);
        }

        // skip is never null after construction, so this part always appears, showing skip:[] when
        // nothing is skipped.
        if (skip != null) {
            s = add(s, "skip:" + skip);
        }

        // E.g. an enabled entry with id 7 and no identifier, description or proxy renders as
        // 7:<targets>[enabled, skip:[]].
        if (s != null) {
            return this.id + ":" + this.getTargets() + "[" + s + "]";
        }
        return this.id + ":" + getTargets();
    }

    private static String add(final String str, final String suffix) {
        // Joins parts with ", "; the first part is returned unchanged.
        if (str == null || str.isEmpty()) {
            return suffix;
        }

        final String s;
        return (s = str + ", ") + suffix;
    }

}

/*
 * Immutable target entry identified by its id, holding sets of targets, skip targets and tags plus
 * an optional identifier, comment and proxy id. Each copy method returns a new entry that keeps
 * the id and creation time. toTargetsEntry maps the entry onto the datasource TargetsEntry,
 * turning disabled into enabled. For older serialized forms that stored a single target,
 * readResolve replaces the object with one whose targets set holds that target, and getTargets
 * falls back to the old field.
 */
package com.fennerix.discovery.scope;

import com.fennerix.discovery.Target;
import com.fennerix.discovery.integration.datasource.TargetsEntry;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TargetEntry implements GenericTargetEntry {
	
	private final long id;
	private final long created;
	/**
	 * The target addresses of this entry. This is used instead
	 * of the deprecated target field.
	 */
	private final Set<Target> targets;
	private final String identifier;
	private final String comment;
	private final Set<String> tags;
	private final boolean disabled;
	private final String proxyId;
	private final Set<Target> skip;
	
	/**
	 * Still read from older serialized entries, see readResolve.
	 */
	@Deprecated
	private Target target;
	
	
	/**
	 * Stamps the creation time from the current clock and leaves comment, tags, proxy and skip
	 * empty.
	 */
	TargetEntry(long id, String identifier, Target... targets) {
		this(id, System.currentTimeMillis(), Arrays.asList(targets), identifier, null, null, false, null, null);
	}
	
	private TargetEntry(long id, long created, Collection<Target> targets, String identifier,
			String comment, Collection<String> tags, boolean disabled, String proxyId, Set<Target> skip) {
		this.id = id;
		this.identifier = identifier;
		this.created = created;
		// Null collections become empty sets and non-null ones are copied, so after this
		// constructor targets, skip and tags are never null.
		this.targets = targets != null ? new HashSet<>(targets) : new HashSet<>();
		this.skip = skip != null ? new HashSet<>(skip) : new HashSet<>();
		this.comment = comment;
		this.tags = tags != null ? new HashSet<>(tags) : new HashSet<>();
		this.disabled = disabled;
		this.proxyId = proxyId;
	}
	
	public TargetsEntry toTargetsEntry() {
		// Passes enabled as the negation of disabled, so a disabled entry becomes a TargetsEntry
		// with enabled false.
		return new TargetsEntry(this.id, this.identifier)
				.targets(this.getTargets())
				.skipTargets(this.getSkipTargets())
				.description(this.getComment())
				.proxyId(this.getProxyId())
				.enabled(!this.isDisabled());
	}
	
	public long getId() {
		return id;
	}
	/**
	 * Returns the target identifier. If this is <code>null</code> the target identifier
	 * can be generated from the target addresses.
	 */
	public String getIdentifier() {
		// Without an identifier, the set's string form loses its brackets: targets printing as [a,
		// b] give a, b in HashSet iteration order, and any brackets inside a target's own string
		// are removed too.
		return identifier != null ? identifier : ((getTargets() + "").replace("[", "").replace("]", ""));
	}
	
	@Override
	public Set<Target> getTargets() {
		// targets can be null only on an object filled by deserialization; then the deprecated
		// single target, if present, is wrapped in a singleton.
		if(targets != null) {
			return targets;
		}
		else if(target != null) {
			return Collections.singleton(target);
		}
		else {
			return Collections.emptySet();
		}
	}

	/**
	 * This calculates the number of target addresses that is effectively a sum of all resolved target addresses,
	 * minus all addresses blocked with skip targets.
	 */
	public long getNumTargetAddresses() {
		// Example: targets expanding to {1, 2, 3} and a skip target expanding to {2, 4} leave {1,
		// 3}, so the count is 2; an address reached through two targets counts once because the
		// set removes duplicates.
		Set<Target> targetAddresses = new HashSet<>();
		for(Target t : getTargets()) {
			targetAddresses.addAll(t.getTargetsRecursive());
		}
		for(Target t : getSkipTargets()) {
			targetAddresses.removeAll(t.getTargetsRecursive());
		}
		return targetAddresses.size();
	}
	
	public Set<Target> getSkipTargets() {
		if(skip != null) {
			return skip;
		}
		else {
			return Collections.emptySet();
		}
	}
	
	@Deprecated
	public Target getFirstTarget() {
		// With more than one target, which element comes first depends on HashSet iteration order.
		return !getTargets().isEmpty() ? getTargets().iterator().next() : null;
	}
	
	public String getComment() {
		return comment;
	}
	public long getCreated() {
		return created;
	}
	
	public Set<String> getTags() {
		if(tags != null) {
			return Collections.unmodifiableSet(tags);
		}
		else {
			return Collections.emptySet();
		}
	}
	@Override
	public boolean enabled(){
		return !isDisabled();
	}
	public boolean isDisabled() {
		return disabled;
	}
	
	@Override
	public String getProxyId() {
		return proxyId;
	}
	
	/**
	 * targets and skipTargets pass the raw targets field, while the other copy methods pass
	 * getTargets(), which also carries over a legacy single target.
	 */
	public TargetEntry targets(Set<Target> targets) {
		return new TargetEntry(this.id, this.created, targets, this.identifier,
				this.comment, this.tags, this.disabled, this.proxyId, this.skip);
	}
	
	public TargetEntry skipTargets(Set<Target> skip) {
		return new TargetEntry(this.id, this.created, this.targets, this.identifier,
				this.comment, this.tags, this.disabled, this.proxyId, skip);
	}

	public TargetEntry identifier(String identifier) {
		return new TargetEntry(this.id, this.created, this.getTargets(), identifier,
				this.comment, this.tags, this.disabled, this.proxyId, this.skip);
	}
	
	public TargetEntry comment(String comment) {
		return new TargetEntry(this.id, this.created, this.getTargets(), this.identifier,
				comment, this.tags, this.disabled, this.proxyId, this.skip);
	}
	public TargetEntry tags(Collection<String> tags) {
		return new TargetEntry(this.id, this.created, this.getTargets(), this.identifier,
				this.comment, tags, this.disabled, this.proxyId, this.skip);
	}
	public TargetEntry disabled(boolean disabled) {
		return new TargetEntry(this.id, this.created, this.getTargets(), this.identifier,
				this.comment, this.tags, disabled, this.proxyId, this.skip);
	}

	public TargetEntry proxyId(String proxyId) {
		return new TargetEntry(this.id, this.created, this.getTargets(), this.identifier,
				this.comment, this.tags, this.disabled, proxyId, this.skip);
	}
	
	/**
	 * Called by Java serialization after reading; an entry with a legacy target and no targets is
	 * replaced by a copy whose targets set holds just that target, and the constructor also gives
	 * that copy non-null tags and skip.
	 */
	private Object readResolve() {
		if(target != null && (targets == null || targets.isEmpty())) {
			return new TargetEntry(this.id, this.created, Collections.singleton(target), this.identifier,
					this.comment, this.tags, this.disabled, this.proxyId, this.skip);
		}
		else {
			return this;
		}
	}
	
	@Override
	public int hashCode() {
		// Folds the upper and lower 32 bits of id together with XOR, so the hash depends on the id
		// alone, matching equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact class rather than an instanceof match, so an instance of a subclass
		// never equals a TargetEntry.
		if (getClass() != obj.getClass())
			return false;
		TargetEntry other = (TargetEntry) obj;
		if (id != other.id)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		String modStr = null;
		if(identifier != null) {
			modStr = add(modStr, "identifier:"+identifier);
		}
		if(disabled) {
			modStr = add(modStr, "disabled");
		}
		// For entries built by the constructor, tags and skip are never null, so they always
		// appear, as tags:[] and skip:[] when empty.
		if(tags != null) {
			modStr = add(modStr, "tags:"+tags);
		}
		if(comment != null) {
			modStr = add(modStr, "comment:"+comment);
		}
		if(proxyId != null) {
			modStr = add(modStr, "proxy:"+proxyId);
		}
		if(skip != null) {
			modStr = add(modStr, "skip:"+skip);
		}
		if(modStr != null) {
			return id + ":" + getTargets() + "[" + modStr + "]";
		}
		else {
			return id + ":" + getTargets();
		}
		
	}
	
	/**
	 * Joins parts with a comma and a space, starting a new string when orig is null or empty.
	 */
	private static String add(String orig, String add) {
		if(orig != null && !orig.isEmpty()) {
			return orig + ", " + add;
		}
		else {
			return add;
		}
	}

}

/*
 * Immutable skip record made of an id, a creation time, a target, a note and an optional set of
 * platform names, with equality and hash based on the id alone. The note, target and platform
 * methods return copies with one field replaced, keeping the id and creation time.
 */
package com.fennerix.discovery.scope;

import com.fennerix.discovery.Target;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Skip entry model class
 *
 */
public class SkipEntry {

	private final long id;
	private final long created;
	private final Target target;
	private final String note;
	private final Set<String> applyOnPlatforms;
	
	public SkipEntry(long id, long created, Target target, String note, Collection<String> applyOnPlatforms) {
		super();
		this.id = id;
		this.created = created;
		this.target = target;
		this.note = note;
		// Null stays null, which toString shows as [ALL]; a non-null collection is copied into a
		// LinkedHashSet, dropping duplicates while keeping first-seen order.
		this.applyOnPlatforms = applyOnPlatforms != null ? (new LinkedHashSet<>(applyOnPlatforms)) : null;
	}

	public SkipEntry applyOnPlatforms(Collection<String> applyOnPlatforms) {
		return new SkipEntry(this.id, this.created, this.target, this.note, applyOnPlatforms);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof SkipEntry))
			return false;
		SkipEntry other = (SkipEntry) obj;
		if (id != other.id)
			return false;
		return true;
	}

	public Set<String> getApplyOnPlatforms() {
		return applyOnPlatforms;
	}

	public long getCreated() {
		return created;
	}

	public long getId() {
		return id;
	}

	public String getNote() {
		return note;
	}

	public Target getTarget() {
		return target;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into 32 bits by XOR of its upper and lower halves, consistent with
		// equals comparing ids only.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	public SkipEntry note(String note) {
		return new SkipEntry(this.id, this.created, this.target, note, this.applyOnPlatforms);
	}

	public SkipEntry target(Target target) {
		return new SkipEntry(this.id, this.created, target, this.note, this.applyOnPlatforms);
	}

	@Override
	public String toString() {
		return id + ":" + target + ":" + (applyOnPlatforms != null ? applyOnPlatforms.toString() : "[ALL]")+(note != null ? " ("+note+")" : "");
	}
	

}

/*
 * Immutable platform entry made of a name and an optional set of options, with hashing and
 * equality based on the name alone. The option methods return new entries instead of changing this
 * one, and an empty option set is stored as null but reported as an empty set.
 */
package com.fennerix.discovery.scope;

import com.fennerix.discovery.Option;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a platform entry in the scope.
 */
public class PlatformEntry {
	
	private final String name;
	private final Set<Option<?>> options;
	
	/**
	 * Rejects a null name with IllegalArgumentException after delegating; the two-argument
	 * constructor does no such check.
	 */
	public PlatformEntry(String name) {
		this(name, (Set<Option<?>>)null);
		if(name == null) {
			throw new IllegalArgumentException("Name can not be null");
		}
	}

	public PlatformEntry(String name, Set<Option<?>> options) {
		super();
		this.name = name;
		// Copies a non-empty input, so later changes to the caller's set do not reach this entry;
		// empty and null input both end up as null.
		if(options != null && !options.isEmpty()) {
			this.options = new HashSet<>(options);
		}
		else {
			this.options = null;
		}
	}

	public String getName() {
		return name;
	}

	public Set<Option<?>> getOptions() {
		if(options != null) {
			return Collections.unmodifiableSet(options);
		}
		else {
			return Collections.emptySet();
		}
	}
	
	public PlatformEntry options(Set<Option<?>> options){
		return new PlatformEntry(this.name, options);
	}
	
	/**
	 * Builds a new entry from a copy of the current options plus the given one; since Set.add
	 * ignores an equal element, adding an existing option leaves the set unchanged.
	 */
	public PlatformEntry option(Option<?> option){
		Set<Option<?>> options = new HashSet<>(getOptions());
		options.add(option);
		return new PlatformEntry(this.name, options);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Compares names only, so entries with the same name but different options are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PlatformEntry) {
			return name.equals(((PlatformEntry) obj).name);
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		if(options != null) {
			return name + options;
		}
		else {
			return name;
		}
	}
	
}

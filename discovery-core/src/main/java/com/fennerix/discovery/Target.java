/*
 * Wraps a single address string as a serializable target. Equality and hash depend only on that
 * string, and a null address is allowed and equals another null address.
 */
package com.fennerix.discovery;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * A discovery target: a host name or an IP address.
 */
public class Target implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String address;

	public Target(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * @return the set of single targets this target stands for; a plain target stands for itself
	 */
	public Set<Target> getTargetsRecursive() {
		return Collections.singleton(this);
	}

	@Override
	public int hashCode() {
		// A null address hashes to 0, which stays consistent with equals treating two null
		// addresses as equal.
		return address == null ? 0 : address.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Because the check uses instanceof, a subclass instance equals a plain Target that has
		// the same address.
		if (!(obj instanceof Target)) {
			return false;
		}
		String other = ((Target) obj).address;
		return address == null ? other == null : address.equals(other);
	}

	@Override
	public String toString() {
		return "Target:" + address;
	}
}

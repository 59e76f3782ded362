/*
 * Equality goes by runtime class alone, so an instance of a subclass never equals a base-class
 * instance.
 */
package com.fennerix.discovery.cred;

/**
 * The connection info a credential links back to. It holds no state, so all instances of one
 * class are equal.
 */
public class ConnectInfo {

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return (o != null) && (o.getClass() == getClass());
	}
}

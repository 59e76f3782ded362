/*
 * Holds the target and credential each connector works on; both are set once by the constructor,
 * kept final and read through getters.
 */
package com.fennerix.discovery.connector;

import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;

public abstract class Connector<C extends Credential> {

	protected final C credential;

	protected final Target target;

	// constructor
	public Connector(Target target, C credential) {
		super();
		this.credential = credential;
		this.target = target;
	}

	public C getCredential() {
		return credential;
	}

	public Target getTarget() {
		return target;
	}

}

/*
 * Adds an on/off switch and optional credentials to a java.net.Proxy; the flags and credentials
 * are only stored and handed back.
 */
package com.fennerix.security;

import java.net.Proxy;
import java.net.SocketAddress;

/** A proxy that may be switched off and may need a user and password. */
public class AuthProxy extends Proxy {

	private final boolean enabled;
	private final boolean authEnabled;
	private final String user;
	private final String password;

	public AuthProxy(Type type, SocketAddress address, boolean enabled, boolean authEnabled, String user, String password) {
		// Proxy rejects Type.DIRECT or an address that isn't an InetSocketAddress with
		// IllegalArgumentException. Its equals and hashCode compare only type and address, so two
		// proxies that differ only in credentials are equal.
		super(type, address);
		this.enabled = enabled;
		this.authEnabled = authEnabled;
		this.user = user;
		this.password = password;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public boolean getAuthEnabled() {
		return authEnabled;
	}

	/** The user, possibly as DOMAIN\\user. */
	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}

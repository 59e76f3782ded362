/*
 * Builds a new AuthProxy from the PROXY_* settings on every getProxy call, so system properties
 * changed at runtime apply on the next call.
 */
package com.fennerix.security;

import com.fennerix.setting.ProgramSettings;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class ProxyUtil {

	/** Used when PROXY_PORT is empty */
	private static final int DEFAULT_PORT = 3128;

	private ProxyUtil() {
	}

	/**
	 * The HTTP proxy from the PROXY_* settings, or null when PROXY_HOST is empty. A PROXY_USER turns
	 * on proxy authentication.
	 */
	public static Proxy getProxy() {
		final ProgramSettings settings = ProgramSettings.instance();
		final String host = settings.get(ProgramSettings.PROXY_HOST);
		if (host == null || host.isBlank())
			return null;
		final Integer port = settings.get(ProgramSettings.PROXY_PORT);
		final String user = settings.get(ProgramSettings.PROXY_USER);
		final boolean auth = user != null && !user.isBlank();
		// createUnresolved does no DNS lookup here. Host and user are trimmed, but the password is
		// used as read. Example: PROXY_HOST=proxy.local with an empty PROXY_PORT gives
		// proxy.local:3128.
		return new AuthProxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host.trim(), port != null ? port : DEFAULT_PORT),
				true, auth, auth ? user.trim() : null, auth ? settings.get(ProgramSettings.PROXY_PASSWORD) : null);
	}
}

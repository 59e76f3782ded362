/*
 * Resolves addresses through AddressResolverImpl and records each answer as five strings, keyed by
 * the address that was asked for. The map is serialized with the resolver, but the mode is
 * transient and must be set again with setMode after deserialization. In a loading mode a recorded
 * answer is reused; otherwise a fresh lookup is made and stored, replacing any earlier answer.
 */
package com.fennerix.discovery.cache;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import com.fennerix.discovery.AddressResolver;
import com.fennerix.discovery.AddressResolverImpl;
import com.fennerix.discovery.ResolvedAddress;

/**
 * An address resolver that remembers its answers in a recording session and gives them back in a
 * replaying one. A required replay that misses throws UnknownHostException.
 */
public class CachedAddressResolver implements AddressResolver, Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, String[]> resolved = new HashMap<>();
	private transient CacheMode mode;

	public CachedAddressResolver setMode(CacheMode mode) {
		this.mode = mode;
		return this;
	}

	@Override
	public String getHostAddress(String address) throws UnknownHostException {
		return getResolvedAddress(address).getHostAddress();
	}

	@Override
	public synchronized ResolvedAddress getResolvedAddress(String address) throws UnknownHostException {
		// With no mode, or a mode that doesn't load, the map is never read, but lookups are still
		// recorded. The method is synchronized because the HashMap is shared between callers.
		String[] r = mode != null && mode.doLoad() ? resolved.get(address) : null;
		if (r == null) {
			if (mode != null && mode.loadRequired()) {
				throw new UnknownHostException("No cached address for " + address);
			}
			ResolvedAddress ra = new AddressResolverImpl().getResolvedAddress(address);
			// Everything is stored as a string, including the flag as "true" or "false", and the
			// flag is parsed back on return.
			r = new String[] { ra.getResolved(), ra.getHostAddress(), ra.getHostName(), ra.getCanonicalHostName(), String.valueOf(ra.isFullyResolved()) };
			resolved.put(address, r);
		}
		// Builds a new ResolvedAddress on every call, including for a fresh lookup.
		return new ResolvedAddress(r[0], r[1], r[2], r[3], Boolean.parseBoolean(r[4]));
	}
}

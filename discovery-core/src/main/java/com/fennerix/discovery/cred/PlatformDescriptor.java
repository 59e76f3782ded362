/*
 * Holds a platform's name, transport, credential classes and options in final fields, with
 * equality over all four. Building a descriptor also records its name and transport in a static
 * map that needsTarget reads. needsTarget therefore knows only the platforms whose descriptor has
 * been built in this JVM. dedup keeps one shared instance for each set of equal descriptors.
 */
package com.fennerix.discovery.cred;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.fennerix.discovery.OptionDef;

/**
 * What a probe's bundle declares in its Probe-Platform header: the platform name, the transport,
 * the credential classes and the options with their defaults.
 */
public class PlatformDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final Map<PlatformDescriptor, PlatformDescriptor> INTERNED = new ConcurrentHashMap<>();
	private static final Map<String, TransportType> TRANSPORTS = new ConcurrentHashMap<>();

	private final String platformName;
	private final TransportType transport;
	private final List<Class<? extends Credential>> requiredCredentials;
	private final Set<OptionDef<?>> options;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public PlatformDescriptor(String platformName, TransportType transport, List<Class<? extends Credential>> requiredCredentials, Set<OptionDef> options) {
		this.platformName = platformName;
		this.transport = transport;
		// Both collections are copied, so later changes to the caller's list or set do not reach
		// this descriptor; a null argument becomes an empty collection.
		this.requiredCredentials = requiredCredentials == null ? Collections.emptyList() : new ArrayList<>(requiredCredentials);
		this.options = options == null ? Collections.emptySet() : new LinkedHashSet(options);
		if (platformName != null && transport != null) {
			// The last descriptor built for a name sets its transport, whether or not it is ever
			// passed to dedup.
			TRANSPORTS.put(platformName, transport);
		}
	}

	public String getPlatformName() {
		return platformName;
	}

	public Collection<OptionDef<?>> getOptions() {
		return options;
	}

	public static PlatformDescriptor dedup(PlatformDescriptor descriptor) {
		// Returns the first registered descriptor that equals this one, or registers this one when
		// there is none. ConcurrentHashMap.computeIfAbsent does this atomically.
		return descriptor == null ? null : INTERNED.computeIfAbsent(descriptor, d -> d);
	}

	/**
	 * @return false for a platform whose probe is declared with no transport to a target
	 */
	public static boolean needsTarget(String platformName) {
		// An unknown platform maps to null, which is not NONE, so it counts as needing a target.
		return TRANSPORTS.get(platformName) != TransportType.NONE;
	}

	@Override
	public int hashCode() {
		return Objects.hash(platformName, transport, requiredCredentials, options);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PlatformDescriptor)) {
			return false;
		}
		PlatformDescriptor other = (PlatformDescriptor) obj;
		// The options sets compare without regard to order, even though the LinkedHashSet keeps
		// declaration order when iterated.
		return Objects.equals(platformName, other.platformName) && transport == other.transport
				&& requiredCredentials.equals(other.requiredCredentials) && options.equals(other.options);
	}

	@Override
	public String toString() {
		return "PlatformDescriptor(" + platformName + ", " + transport + ", " + requiredCredentials + ", " + options + ")";
	}
}

/*
 * Turns discovery targets into other address forms using an AddressResolver. resolveTarget maps a
 * host name to its IP address, passes IP addresses through unchanged and returns null for targets
 * without a single address. getFQDN goes the other way, returning the canonical host name of a
 * plain Target. Lookup failures come back as null, with unexpected errors logged.
 */
package com.fennerix.discovery.node.impl;

import com.fennerix.discovery.AddressResolver;
import com.fennerix.discovery.NoTarget;
import com.fennerix.discovery.ResolvedAddress;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.TargetRange;
import com.fennerix.logging.LogBuilder;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.validation.ip.IPAddressValidator;

import java.net.UnknownHostException;

public class TargetResolver {

	private static final Logger log = LoggerFactory
			.getLogger(TargetResolver.class);

	private final AddressResolver addressResolver;

	public TargetResolver(AddressResolver addressResolver) {
		this.addressResolver = addressResolver;
	}

	/**
	 * Only instances of exactly Target qualify; any subclass returns null through the getClass
	 * check.
	 */
	public String getFQDN(Target targetAddress) {
		if (targetAddress == null
				|| !targetAddress.getClass().equals(Target.class)
				|| targetAddress.getAddress() == null) {
			return null;
		}
		try {
			ResolvedAddress resolved = this.addressResolver
					.getResolvedAddress(targetAddress.getAddress());
			if (resolved == null) {
				return null;
			}

			LogBuilder builder = log.debugp("Resolver");
			builder.p("target", targetAddress.getAddress());
			builder.p("ip", resolved.getHostAddress());
			builder.p("hostname", resolved.getHostName());
			builder.p("canonical", resolved.getCanonicalHostName());
			builder.log();

			return resolved.getCanonicalHostName();

		} catch (UnknownHostException e) {
			// An unknown host is logged only at debug level.
			log.debug("Unknown host: " + e.getMessage());
			return null;
		} catch (Exception e) {
			log.error("Failed to resolve found target " + targetAddress, e);
		}
		return null;
	}

	public Target resolveTarget(Target sourceTarget) {
		Target resolvedTarget = sourceTarget;
		// Target kinds without one address to look up, and specified targets wrapping NoTarget,
		// yield null before any address is read.
		if (sourceTarget instanceof NoTarget) {
			return null;
		} else if (sourceTarget instanceof TargetRange) {
			return null;
		} else if (sourceTarget instanceof SpecifiedTarget
				&& ((SpecifiedTarget) sourceTarget)
						.getTarget() instanceof NoTarget) {
			return null;
		} else if (this.addressResolver != null) {
			// An address that already parses as an IP is returned as it was; only host names are
			// looked up.
			if (!IPAddressValidator.get()
					.isValidAddressIP(resolvedTarget.getAddress())) {
				try {
					String address = this.addressResolver
							.getHostAddress(resolvedTarget.getAddress());
					// A SpecifiedTarget keeps its wrapper and gets the looked-up address through
					// target(...); a plain target becomes a new Target.
					if (resolvedTarget instanceof SpecifiedTarget) {
						return ((SpecifiedTarget) resolvedTarget)
								.target(new Target(address));
					} else {
						return new Target(address);
					}
				} catch (UnknownHostException e) {
					return null;
				} catch (Exception e) {
					log.error("Failed to resolve found target " + resolvedTarget,
							e);
					return null;
				}
			}
			return resolvedTarget;
		}
		// Without an AddressResolver nothing is returned, not even a valid IP address.
		return null;
	}
}

package com.fennerix.discovery.node;

/**
 * DiscoveryNode handles these events by passing them on as new targets.
 */
public interface AddressResolveListener{
	/**
	 * The Address of a Target has been resolved
	 * @param request the {@link NodeJob} request
	 * @param target the source target
	 */
	void targetResolved(NodeJob request, FoundTarget target);
}

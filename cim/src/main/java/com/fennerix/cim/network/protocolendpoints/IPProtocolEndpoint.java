/*
 * IP endpoint holding IPv4 and IPv6 addresses and a subnet mask as separate string properties,
 * each getter reading back the key its setter writes.
 */
package com.fennerix.cim.network.protocolendpoints;

import com.fennerix.cim.core.service.ProtocolEndpoint;
import com.fennerix.model.ModelInstance;

public class IPProtocolEndpoint extends ProtocolEndpoint {

	public IPProtocolEndpoint(ModelInstance model) {
		super(model);
	}

	public void setIPv4Address(String value) { set("IPv4Address", value); }

	public String getIPv4Address() { return get("IPv4Address"); }

	public void setIPv6Address(String value) { set("IPv6Address", value); }

	public String getIPv6Address() { return get("IPv6Address"); }

	public void setSubnetMask(String value) { set("SubnetMask", value); }

	/**
	 * Passes true as the first flag, while the matching LANEndpoint method passes false when it
	 * builds the same association class from the other end.
	 */
	public BindsToLANEndpoint assocAddBindsToLANEndpointAntecedent(LANEndpoint other) { return link(other, true, false, BindsToLANEndpoint::new); }

	public enum ProtocolIFType_Enum {
		IPV4(4096),
		IPV6(4097);

		private final Integer value;

		ProtocolIFType_Enum(int value) { this.value = value; }

		public Integer getValue() { return value; }
	}
}

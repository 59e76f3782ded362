/*
 * LAN endpoint that stores a MAC address string and links to IP endpoints in two ways,
 * BindsToLANEndpoint and EndpointIdentity, plus to its hosting ComputerSystem.
 */
package com.fennerix.cim.network.protocolendpoints;

import com.fennerix.cim.core.service.HostedAccessPoint;
import com.fennerix.cim.core.service.ProtocolEndpoint;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.model.ModelInstance;

public class LANEndpoint extends ProtocolEndpoint {

	public LANEndpoint(ModelInstance model) {
		super(model);
	}

	public void setMACAddress(String value) { set("MACAddress", value); }

	public String getMACAddress() { return get("MACAddress"); }

	public BindsToLANEndpoint assocAddBindsToLANEndpointDependent(IPProtocolEndpoint other) { return link(other, false, false, BindsToLANEndpoint::new); }

	public EndpointIdentity assocAddEndpointIdentitySameElement(IPProtocolEndpoint other) { return link(other, false, false, EndpointIdentity::new); }

	/**
	 * Uses true for both flags; ComputerSystem.assocAddHostedAccessPointDependent creates the same
	 * association from the other side with both false.
	 */
	public HostedAccessPoint assocSetHostedAccessPointAntecedent(ComputerSystem other) { return link(other, true, true, HostedAccessPoint::new); }
}

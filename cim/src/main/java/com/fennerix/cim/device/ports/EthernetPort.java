/*
 * Models an Ethernet port as a LogicalDevice that stores its permanent address as a property and
 * links to LAN endpoints through PortImplementsEndpoint associations built with both flags false.
 */
package com.fennerix.cim.device.ports;

import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.model.ModelInstance;

public class EthernetPort extends LogicalDevice {

	public EthernetPort(ModelInstance model) {
		super(model);
	}

	public void setPermanentAddress(String value) { set("PermanentAddress", value); }

	public PortImplementsEndpoint assocAddPortImplementsEndpointDependent(LANEndpoint other) { return link(other, false, false, PortImplementsEndpoint::new); }
}

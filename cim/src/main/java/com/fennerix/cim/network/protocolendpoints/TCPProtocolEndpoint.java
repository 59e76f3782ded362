/*
 * TCP endpoint storing a port number and binding to an IPProtocolEndpoint through the BindsTo base
 * association.
 */
package com.fennerix.cim.network.protocolendpoints;

import com.fennerix.cim.core.service.ProtocolEndpoint;
import com.fennerix.model.ModelInstance;

public class TCPProtocolEndpoint extends ProtocolEndpoint {

	public TCPProtocolEndpoint(ModelInstance model) {
		super(model);
	}

	/**
	 * Takes a primitive long, so null cannot be passed here; the value is boxed to Long before it
	 * reaches set.
	 */
	public void setPortNumber(long value) { set("PortNumber", value); }

	public BindsTo assocAddBindsToAntecedent(IPProtocolEndpoint other) { return link(other, true, false, BindsTo::new); }

	public enum ProtocolIFType_Enum {
		TCP(4111);

		private final Integer value;

		ProtocolIFType_Enum(int value) { this.value = value; }

		public Integer getValue() { return value; }
	}
}

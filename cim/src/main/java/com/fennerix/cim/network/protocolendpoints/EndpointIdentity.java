/*
 * LogicalIdentity association created by LANEndpoint toward an IPProtocolEndpoint; the constructor
 * forwards the model and both ends unchanged.
 */
package com.fennerix.cim.network.protocolendpoints;

import com.fennerix.cim.core.coreelements.LogicalIdentity;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class EndpointIdentity extends LogicalIdentity {

	public EndpointIdentity(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

/*
 * Dependency from TCPProtocolEndpoint to IPProtocolEndpoint, and the superclass of
 * BindsToLANEndpoint; the constructor forwards everything to Dependency.
 */
package com.fennerix.cim.network.protocolendpoints;

import com.fennerix.cim.core.coreelements.Dependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class BindsTo extends Dependency {

	public BindsTo(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

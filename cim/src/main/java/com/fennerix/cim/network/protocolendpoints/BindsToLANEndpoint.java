/*
 * BindsTo subtype joining IPProtocolEndpoint and LANEndpoint; either side can create it through
 * its own assocAdd method.
 */
package com.fennerix.cim.network.protocolendpoints;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class BindsToLANEndpoint extends BindsTo {

	public BindsToLANEndpoint(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

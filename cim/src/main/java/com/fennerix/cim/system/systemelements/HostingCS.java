/*
 * HostedDependency from a ComputerSystem to a VirtualComputerSystem it hosts; the constructor
 * forwards the model and both ends.
 */
package com.fennerix.cim.system.systemelements;

import com.fennerix.cim.core.coreelements.HostedDependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class HostingCS extends HostedDependency {

	public HostingCS(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

/*
 * HostedDependency built by PolicyGroup toward its ComputerSystem; it adds nothing beyond
 * forwarding its constructor arguments.
 */
package com.fennerix.cim.policy;

import com.fennerix.cim.core.coreelements.HostedDependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class PolicyGroupInSystem extends HostedDependency {

	public PolicyGroupInSystem(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

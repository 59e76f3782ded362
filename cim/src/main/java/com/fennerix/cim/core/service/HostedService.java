/*
 * A HostedDependency that Service.assocSetHostedServiceAntecedent creates between a service and
 * the computer system hosting it.
 */
package com.fennerix.cim.core.service;

import com.fennerix.cim.core.coreelements.HostedDependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class HostedService extends HostedDependency {

	public HostedService(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

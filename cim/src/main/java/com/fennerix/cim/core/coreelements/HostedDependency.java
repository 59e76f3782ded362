package com.fennerix.cim.core.coreelements;

import com.fennerix.model.ModelInstance;

public class HostedDependency extends Dependency {

	public HostedDependency(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

package com.fennerix.cim.core.service;

import com.fennerix.cim.core.coreelements.Dependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class ProvidesServiceToElement extends Dependency {

	public ProvidesServiceToElement(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

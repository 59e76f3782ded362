/*
 * An association between a service and an element it is available to.
 */
package com.fennerix.cim.core.service;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public class ServiceAvailableToElement extends AssociationClass {

	public ServiceAvailableToElement(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}

	/**
	 * Reads the second end and returns it as a plain ManagedElement, with no cast.
	 */
	public ManagedElement getUserOfService() { return getSecond(); }
}

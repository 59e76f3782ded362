/*
 * A bare association that ConcreteJob creates between a job and its owning element.
 */
package com.fennerix.cim.core.coreelements;

import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public class OwningJobElement extends AssociationClass {

	public OwningJobElement(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

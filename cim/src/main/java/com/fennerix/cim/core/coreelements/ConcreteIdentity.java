/*
 * A concrete LogicalIdentity association, created through ManagedElement's
 * assocAddConcreteIdentitySameElement.
 */
package com.fennerix.cim.core.coreelements;

import com.fennerix.model.ModelInstance;

public class ConcreteIdentity extends LogicalIdentity {

	public ConcreteIdentity(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

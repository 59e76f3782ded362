package com.fennerix.cim.core.coreelements;

import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public abstract class LogicalIdentity extends AssociationClass {

	protected LogicalIdentity(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

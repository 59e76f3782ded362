/*
 * An abstract association base for part-whole links, extended here by ConcreteComponent,
 * SystemComponent and DatabaseFile.
 */
package com.fennerix.cim.core.coreelements;

import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public abstract class Component extends AssociationClass {

	protected Component(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

/*
 * An abstract association base for dependencies, extended here by ConcreteDependency,
 * HostedDependency, BasedOn and several others.
 */
package com.fennerix.cim.core.coreelements;

import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public abstract class Dependency extends AssociationClass {

	protected Dependency(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

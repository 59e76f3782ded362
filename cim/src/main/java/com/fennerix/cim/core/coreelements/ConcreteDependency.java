/*
 * A concrete Dependency association, made by ManagedElement's antecedent and dependent methods.
 */
package com.fennerix.cim.core.coreelements;

import com.fennerix.model.ModelInstance;

public class ConcreteDependency extends Dependency {

	public ConcreteDependency(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

/*
 * A Dependency that CommonDatabase creates to link itself to its DatabaseSystem, which is given as
 * the antecedent.
 */
package com.fennerix.cim.database.system;

import com.fennerix.cim.core.coreelements.Dependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class AssociatedDatabaseSystem extends Dependency {

	public AssociatedDatabaseSystem(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

/*
 * A Dependency that StorageExtent creates when one extent is based on another, with the other one
 * given as the antecedent.
 */
package com.fennerix.cim.core.storageextent;

import com.fennerix.cim.core.coreelements.Dependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class BasedOn extends Dependency {

	public BasedOn(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

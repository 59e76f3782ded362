/*
 * A Dependency that links an element to a SoftwareIdentity, made by ManagedElement with the
 * identity as the antecedent.
 */
package com.fennerix.cim.core.software;

import com.fennerix.cim.core.coreelements.Dependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class ElementSoftwareIdentity extends Dependency {

	public ElementSoftwareIdentity(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

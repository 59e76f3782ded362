/*
 * Association that extends AssociationClass directly rather than Dependency, and accepts any two
 * ManagedElements as its ends.
 */
package com.fennerix.cim.policy;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public class PolicySetAppliesToElement extends AssociationClass {

	public PolicySetAppliesToElement(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

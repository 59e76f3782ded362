/*
 * An association that Role creates, with the role first and the target element second; it adds
 * nothing to AssociationClass.
 */
package com.fennerix.cim.user.role;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public class RoleLimitedToTarget extends AssociationClass {

	public RoleLimitedToTarget(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

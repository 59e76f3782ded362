/*
 * An association that Group creates, with the group first and the target second; it adds nothing
 * to AssociationClass.
 */
package com.fennerix.cim.user.privilege;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public class AssociatedPrivilege extends AssociationClass {

	public AssociatedPrivilege(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

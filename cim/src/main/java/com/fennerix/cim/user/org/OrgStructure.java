/*
 * An association between two organizational elements; the constructor only registers it through
 * AssociationClass with both ends.
 */
package com.fennerix.cim.user.org;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public class OrgStructure extends AssociationClass {

	public OrgStructure(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

/*
 * An association with no properties of its own, created by ManagedElement's two MemberOfCollection
 * methods from either the collection side or the member side.
 */
package com.fennerix.cim.core.collection;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public class MemberOfCollection extends AssociationClass {

	public MemberOfCollection(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

/*
 * Association extending AssociationClass directly, holding two ManagedElement ends and the model
 * with no further properties.
 */
package com.fennerix.cim.system.systemelements;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public class Synchronized extends AssociationClass {

	public Synchronized(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

/*
 * LogicalIdentity built by NFSShare toward the element it shares; it adds nothing beyond its
 * constructor.
 */
package com.fennerix.cim.system.fileelements;

import com.fennerix.cim.core.coreelements.LogicalIdentity;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class SharedElement extends LogicalIdentity {

	public SharedElement(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

/*
 * A managed element with no properties of its own, linked to other elements as a software identity
 * antecedent.
 */
package com.fennerix.cim.core.software;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class SoftwareIdentity extends ManagedElement {

	public SoftwareIdentity(ModelInstance model) {
		super(model);
	}
}

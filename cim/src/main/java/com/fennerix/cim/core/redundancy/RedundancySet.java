/*
 * A managed element with no properties or links beyond those of ManagedElement.
 */
package com.fennerix.cim.core.redundancy;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class RedundancySet extends ManagedElement {

	public RedundancySet(ModelInstance model) {
		super(model);
	}
}

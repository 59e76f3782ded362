/*
 * A managed element with no properties or links of its own beyond those of ManagedElement.
 */
package com.fennerix.cim.core.resource;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class ResourcePool extends ManagedElement {

	public ResourcePool(ModelInstance model) {
		super(model);
	}
}

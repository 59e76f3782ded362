/*
 * A managed element type that declares nothing beyond its constructor.
 */
package com.fennerix.cim.user.identity;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class Identity extends ManagedElement {

	public Identity(ModelInstance model) {
		super(model);
	}
}

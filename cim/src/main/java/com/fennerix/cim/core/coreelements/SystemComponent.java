/*
 * A Component association that EnabledLogicalElement creates between an element and its enabled
 * logical parts.
 */
package com.fennerix.cim.core.coreelements;

import com.fennerix.model.ModelInstance;

public class SystemComponent extends Component {

	public SystemComponent(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

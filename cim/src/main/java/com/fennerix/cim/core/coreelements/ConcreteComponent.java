/*
 * A concrete Component association, made by ManagedElement's group component and part component
 * methods.
 */
package com.fennerix.cim.core.coreelements;

import com.fennerix.model.ModelInstance;

public class ConcreteComponent extends Component {

	public ConcreteComponent(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

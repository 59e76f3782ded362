/*
 * A collection element that can be tied to an enabled logical element through an
 * OwningCollectionElement association.
 */
package com.fennerix.cim.core.collection;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class ConcreteCollection extends ManagedElement {

	public ConcreteCollection(ModelInstance model) {
		super(model);
	}

	/**
	 * Passes true as link's second flag. Every assocSet method does this, and no assocAdd method
	 * does.
	 */
	public OwningCollectionElement assocSetOwningCollectionElementOwningElement(EnabledLogicalElement other) { return link(other, true, true, OwningCollectionElement::new); }
}

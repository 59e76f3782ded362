/*
 * An organization that owns collections: each call adds an OwningCollectionElement with the
 * organization first and the collection second, and linking the same collection again returns the
 * existing association.
 */
package com.fennerix.cim.user.org;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.collection.OwningCollectionElement;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class Organization extends ManagedElement {

	public Organization(ModelInstance model) {
		super(model);
	}

	public OwningCollectionElement assocAddOwningCollectionElementOwnedElement(ConcreteCollection other) { return link(other, false, false, OwningCollectionElement::new); }
}

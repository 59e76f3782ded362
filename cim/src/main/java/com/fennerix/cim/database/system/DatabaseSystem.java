/*
 * An enabled logical element for a database system. It links to a DatabaseService, as the
 * antecedent, through ProvidesServiceToElement, and CommonDatabase links to it in turn.
 */
package com.fennerix.cim.database.system;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.cim.core.service.ProvidesServiceToElement;
import com.fennerix.model.ModelInstance;

public class DatabaseSystem extends EnabledLogicalElement {

	public DatabaseSystem(ModelInstance model) {
		super(model);
	}

	public ProvidesServiceToElement assocAddProvidesServiceToElementAntecedent(DatabaseService other) { return link(other, true, false, ProvidesServiceToElement::new); }
}

/*
 * An organizational unit with an OU string; assocSetOrgStructureParent puts the given unit in the
 * first role and drops any earlier OrgUnit parent.
 */
package com.fennerix.cim.user.org;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class OrgUnit extends ManagedElement {

	public OrgUnit(ModelInstance model) {
		super(model);
	}

	public void setOU(String value) { set("OU", value); }

	public OrgStructure assocSetOrgStructureParent(OrgUnit other) { return link(other, true, true, OrgStructure::new); }
}

/*
 * Named policy group storing common and group names, and tied to one ComputerSystem through a
 * PolicyGroupInSystem link made with both flags true.
 */
package com.fennerix.cim.policy;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.model.ModelInstance;

public class PolicyGroup extends ManagedElement {

	public PolicyGroup(ModelInstance model) {
		super(model);
	}

	public void setCommonName(String value) { set("CommonName", value); }

	public void setPolicyGroupName(String value) { set("PolicyGroupName", value); }

	public PolicyGroupInSystem assocSetPolicyGroupInSystemAntecedent(ComputerSystem other) { return link(other, true, true, PolicyGroupInSystem::new); }
}

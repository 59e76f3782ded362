/*
 * A role that can be limited to targets: each call adds a RoleLimitedToTarget with the role first,
 * and earlier targets stay.
 */
package com.fennerix.cim.user.role;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class Role extends ManagedElement {

	public Role(ModelInstance model) {
		super(model);
	}

	public RoleLimitedToTarget assocAddRoleLimitedToTargetTargetElement(ManagedElement other) { return link(other, false, false, RoleLimitedToTarget::new); }
}

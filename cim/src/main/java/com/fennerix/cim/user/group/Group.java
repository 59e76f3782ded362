/*
 * A group that grants privileges: each call adds an AssociatedPrivilege with the group first and
 * the target second, and keeps earlier ones.
 */
package com.fennerix.cim.user.group;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.user.privilege.AssociatedPrivilege;
import com.fennerix.model.ModelInstance;

public class Group extends ManagedElement {

	public Group(ModelInstance model) {
		super(model);
	}

	public AssociatedPrivilege assocAddAssociatedPrivilegeTarget(ManagedElement other) { return link(other, false, false, AssociatedPrivilege::new); }
}

package com.fennerix.cim.user.privilege;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

import java.util.List;

public class AssociatedPrivilege extends AssociationClass {

	private static final List<String> ROLES = List.of("Subject", "Target");

	public AssociatedPrivilege(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}

	@Override
	public List<String> getRoles() { return ROLES; }
}

package com.fennerix.cim.user.org;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

import java.util.List;

public class OrgStructure extends AssociationClass {

	private static final List<String> ROLES = List.of("Parent", "Child");

	public OrgStructure(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}

	@Override
	public List<String> getRoles() { return ROLES; }
}

package com.fennerix.cim.core.coreelements;

import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

import java.util.List;

public abstract class LogicalIdentity extends AssociationClass {

	private static final List<String> ROLES = List.of("SystemElement", "SameElement");

	protected LogicalIdentity(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}

	@Override
	public List<String> getRoles() { return ROLES; }
}

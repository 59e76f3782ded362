package com.fennerix.cim.system.logs;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

import java.util.List;

public class LogManagesRecord extends AssociationClass {

	private static final List<String> ROLES = List.of("Log", "Record");

	public LogManagesRecord(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}

	@Override
	public List<String> getRoles() { return ROLES; }
}

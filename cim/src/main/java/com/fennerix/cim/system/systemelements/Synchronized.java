package com.fennerix.cim.system.systemelements;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

import java.util.List;

public class Synchronized extends AssociationClass {

	private static final List<String> ROLES = List.of("SystemElement", "SyncedElement");

	public Synchronized(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}

	@Override
	public List<String> getRoles() { return ROLES; }
}

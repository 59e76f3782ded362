package com.fennerix.cim.core.settings;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

import java.util.List;

public class SettingsDefineState extends AssociationClass {

	private static final List<String> ROLES = List.of("ManagedElement", "SettingData");

	public SettingsDefineState(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}

	@Override
	public List<String> getRoles() { return ROLES; }
}

/*
 * A bare association between an element and the settings that define its state, made by
 * ManagedElement and by ConcreteJob.
 */
package com.fennerix.cim.core.settings;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public class SettingsDefineState extends AssociationClass {

	public SettingsDefineState(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

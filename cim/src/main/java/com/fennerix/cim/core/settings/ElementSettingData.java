/*
 * A bare association between an element and setting data, made by ManagedElement and by
 * LogicalDevice for allocation settings.
 */
package com.fennerix.cim.core.settings;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public class ElementSettingData extends AssociationClass {

	public ElementSettingData(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

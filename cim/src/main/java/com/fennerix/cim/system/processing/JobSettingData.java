/*
 * Job setting element that adds no properties or links to ManagedElement.
 */
package com.fennerix.cim.system.processing;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class JobSettingData extends ManagedElement {

	public JobSettingData(ModelInstance model) {
		super(model);
	}
}

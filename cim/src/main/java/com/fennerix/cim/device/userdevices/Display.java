/*
 * Display device type and the base that FlatPanel extends; it adds no properties.
 */
package com.fennerix.cim.device.userdevices;

import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.model.ModelInstance;

public class Display extends LogicalDevice {

	public Display(ModelInstance model) {
		super(model);
	}
}

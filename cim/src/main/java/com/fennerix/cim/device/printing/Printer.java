/*
 * Printer device type that adds no properties or links of its own to LogicalDevice.
 */
package com.fennerix.cim.device.printing;

import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.model.ModelInstance;

public class Printer extends LogicalDevice {

	public Printer(ModelInstance model) {
		super(model);
	}
}

/*
 * Process element storing only a string handle; OperatingSystem groups processes through
 * OSProcess.
 */
package com.fennerix.cim.system.processing;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.model.ModelInstance;

public class Process extends EnabledLogicalElement {

	public Process(ModelInstance model) {
		super(model);
	}

	public void setHandle(String value) { set("Handle", value); }
}

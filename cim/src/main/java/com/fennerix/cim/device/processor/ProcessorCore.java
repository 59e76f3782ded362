/*
 * Processor core element; the class adds no properties or links to EnabledLogicalElement.
 */
package com.fennerix.cim.device.processor;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.model.ModelInstance;

public class ProcessorCore extends EnabledLogicalElement {

	public ProcessorCore(ModelInstance model) {
		super(model);
	}
}

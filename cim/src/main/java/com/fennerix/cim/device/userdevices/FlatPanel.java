/*
 * Flat-panel subtype of Display with no properties or links of its own.
 */
package com.fennerix.cim.device.userdevices;

import com.fennerix.model.ModelInstance;

public class FlatPanel extends Display {

	public FlatPanel(ModelInstance model) {
		super(model);
	}
}

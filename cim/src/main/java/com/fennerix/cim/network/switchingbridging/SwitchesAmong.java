/*
 * Dependency joining a SwitchPort to its SwitchService, created from the port side with the second
 * flag true.
 */
package com.fennerix.cim.network.switchingbridging;

import com.fennerix.cim.core.coreelements.Dependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class SwitchesAmong extends Dependency {

	public SwitchesAmong(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

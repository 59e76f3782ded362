/*
 * Dependency between a ComputerSystem and the OperatingSystem it runs, creatable from either end
 * through set-style links.
 */
package com.fennerix.cim.system.operatingsystem;

import com.fennerix.cim.core.coreelements.Dependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class RunningOS extends Dependency {

	public RunningOS(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

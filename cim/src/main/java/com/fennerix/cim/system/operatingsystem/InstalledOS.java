/*
 * SystemComponent between ComputerSystem and OperatingSystem, creatable from either side through
 * their InstalledOS methods.
 */
package com.fennerix.cim.system.operatingsystem;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.coreelements.SystemComponent;
import com.fennerix.model.ModelInstance;

public class InstalledOS extends SystemComponent {

	public InstalledOS(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

/*
 * Dependency from a Chassis to a ComputerSystem, built by Chassis; the constructor passes the
 * model and both ends to Dependency.
 */
package com.fennerix.cim.physical.package_;

import com.fennerix.cim.core.coreelements.Dependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class ComputerSystemPackage extends Dependency {

	public ComputerSystemPackage(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

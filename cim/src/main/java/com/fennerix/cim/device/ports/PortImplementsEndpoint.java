/*
 * Dependency association that EthernetPort builds toward a LANEndpoint; the constructor only
 * forwards the model and both ends to Dependency.
 */
package com.fennerix.cim.device.ports;

import com.fennerix.cim.core.coreelements.Dependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class PortImplementsEndpoint extends Dependency {

	public PortImplementsEndpoint(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

/*
 * An association of two managed elements that adds nothing of its own; the constructor passes the
 * model and both ends to SystemComponent.
 */
package com.fennerix.cim.system.systemelements;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.coreelements.SystemComponent;
import com.fennerix.model.ModelInstance;

public class SystemDevice extends SystemComponent {

	public SystemDevice(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

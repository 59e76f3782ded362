/*
 * Component association from an OperatingSystem to a SoftwareFeature, built by OperatingSystem; it
 * adds nothing beyond its constructor.
 */
package com.fennerix.cim.system.operatingsystem;

import com.fennerix.cim.core.coreelements.Component;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class OperatingSystemSoftwareFeature extends Component {

	public OperatingSystemSoftwareFeature(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

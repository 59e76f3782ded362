/*
 * A Component association between settings data and its parts; the constructor only forwards the
 * model and both ends to Component.
 */
package com.fennerix.cim.system.systemelements;

import com.fennerix.cim.core.coreelements.Component;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class VirtualSystemSettingDataComponent extends Component {

	public VirtualSystemSettingDataComponent(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

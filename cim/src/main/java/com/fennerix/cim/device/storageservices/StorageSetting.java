/*
 * Storage setting element; the class adds nothing to ManagedElement beyond its own type.
 */
package com.fennerix.cim.device.storageservices;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class StorageSetting extends ManagedElement {

	public StorageSetting(ModelInstance model) {
		super(model);
	}
}

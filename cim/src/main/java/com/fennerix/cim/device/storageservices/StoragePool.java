/*
 * Storage pool element holding only its total managed space, set as a Long under
 * TotalManagedSpace.
 */
package com.fennerix.cim.device.storageservices;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class StoragePool extends ManagedElement {

	public StoragePool(ModelInstance model) {
		super(model);
	}

	public void setTotalManagedSpace(Long value) { set("TotalManagedSpace", value); }
}

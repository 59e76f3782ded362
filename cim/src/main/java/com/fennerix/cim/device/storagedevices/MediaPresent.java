/*
 * Dependency built by DiskDrive toward a StorageExtent; its constructor forwards the model and
 * both elements unchanged.
 */
package com.fennerix.cim.device.storagedevices;

import com.fennerix.cim.core.coreelements.Dependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class MediaPresent extends Dependency {

	public MediaPresent(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

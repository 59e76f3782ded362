/*
 * Disk drive device that records the media it holds by building a MediaPresent association to any
 * StorageExtent.
 */
package com.fennerix.cim.device.storagedevices;

import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.model.ModelInstance;

public class DiskDrive extends LogicalDevice {

	public DiskDrive(ModelInstance model) {
		super(model);
	}

	public MediaPresent assocAddMediaPresentDependent(StorageExtent other) { return link(other, false, false, MediaPresent::new); }
}

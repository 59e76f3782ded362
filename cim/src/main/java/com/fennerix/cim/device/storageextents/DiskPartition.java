/*
 * Partition extent that adds only a Bootable flag to StorageExtent; LogicalDisk links to it.
 */
package com.fennerix.cim.device.storageextents;

import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.model.ModelInstance;

public class DiskPartition extends StorageExtent {

	public DiskPartition(ModelInstance model) {
		super(model);
	}

	public void setBootable(Boolean value) { set("Bootable", value); }
}

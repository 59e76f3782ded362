/*
 * Logical disk extent that records its creation class name and links down to the partition it is
 * built on and across to the LogicalFile it mounts.
 */
package com.fennerix.cim.device.storageextents;

import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.cim.system.fileelements.MountedElement;
import com.fennerix.model.ModelInstance;

public class LogicalDisk extends StorageExtent {

	public LogicalDisk(ModelInstance model) {
		super(model);
	}

	public void setCreationClassName(String value) { set("CreationClassName", value); }

	/**
	 * Passes true for both link flags, unlike the MountedElement link below, whose first flag is
	 * false.
	 */
	public LogicalDiskBasedOnPartition assocSetLogicalDiskBasedOnPartitionAntecedent(DiskPartition other) { return link(other, true, true, LogicalDiskBasedOnPartition::new); }

	public MountedElement assocSetMountedElementSameElement(LogicalFile other) { return link(other, false, true, MountedElement::new); }
}

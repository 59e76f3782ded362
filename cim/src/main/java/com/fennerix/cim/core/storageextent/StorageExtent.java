/*
 * A storage extent device that holds a block size and a block count. It can be linked to other
 * extents it is based on, to a disk drive through MediaPresent, and to file systems that reside on
 * it.
 */
package com.fennerix.cim.core.storageextent;

import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.device.storagedevices.MediaPresent;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.fileelements.ResidesOnExtent;
import com.fennerix.model.ModelInstance;

public class StorageExtent extends LogicalDevice {

	public StorageExtent(ModelInstance model) {
		super(model);
	}

	public void setBlockSize(Long value) { set("BlockSize", value); }

	public Long getBlockSize() { return get("BlockSize"); }

	public void setNumberOfBlocks(Long value) { set("NumberOfBlocks", value); }

	/**
	 * Both counts come back as Long objects, read from the same keys their setters write.
	 */
	public Long getNumberOfBlocks() { return get("NumberOfBlocks"); }

	public BasedOn assocAddBasedOnAntecedent(StorageExtent other) { return link(other, true, false, BasedOn::new); }

	public MediaPresent assocAddMediaPresentAntecedent(DiskDrive other) { return link(other, true, false, MediaPresent::new); }

	/**
	 * Here other is the file system, passed with false first so that it takes the dependent role.
	 */
	public ResidesOnExtent assocAddResidesOnExtentDependent(FileSystem other) { return link(other, false, false, ResidesOnExtent::new); }
}

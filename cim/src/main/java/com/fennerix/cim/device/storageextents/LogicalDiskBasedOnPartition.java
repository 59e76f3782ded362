/*
 * BasedOn association from LogicalDisk to DiskPartition that also carries starting and ending
 * addresses, stored as Long properties on the association itself.
 */
package com.fennerix.cim.device.storageextents;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.storageextent.BasedOn;
import com.fennerix.model.ModelInstance;

public class LogicalDiskBasedOnPartition extends BasedOn {

	public LogicalDiskBasedOnPartition(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}

	public void setStartingAddress(Long v) { set("StartingAddress", v); }

	public void setEndingAddress(Long v) { set("EndingAddress", v); }
}

/*
 * LogicalIdentity that LogicalDisk builds to the LogicalFile it mounts, with the first link flag
 * false and the second true.
 */
package com.fennerix.cim.system.fileelements;

import com.fennerix.cim.core.coreelements.LogicalIdentity;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class MountedElement extends LogicalIdentity {

	public MountedElement(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

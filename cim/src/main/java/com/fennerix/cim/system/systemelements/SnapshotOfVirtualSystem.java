/*
 * Dependency between two ManagedElements with no properties; its constructor passes the model and
 * both ends to Dependency.
 */
package com.fennerix.cim.system.systemelements;

import com.fennerix.cim.core.coreelements.Dependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class SnapshotOfVirtualSystem extends Dependency {

	public SnapshotOfVirtualSystem(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

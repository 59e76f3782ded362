/*
 * Dependency from a FileSystem to each StorageExtent it resides on; the constructor forwards its
 * arguments unchanged.
 */
package com.fennerix.cim.system.fileelements;

import com.fennerix.cim.core.coreelements.Dependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class ResidesOnExtent extends Dependency {

	public ResidesOnExtent(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

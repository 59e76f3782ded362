/*
 * SystemComponent association between a FileSystem and its host; FileSystem and ComputerSystem
 * each create it from their own side.
 */
package com.fennerix.cim.system.fileelements;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.coreelements.SystemComponent;
import com.fennerix.model.ModelInstance;

public class HostedFileSystem extends SystemComponent {

	public HostedFileSystem(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

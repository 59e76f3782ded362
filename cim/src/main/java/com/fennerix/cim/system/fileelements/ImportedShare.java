/*
 * LogicalIdentity joining a FileSystem to the NFSShare it imports, made from the FileSystem side.
 */
package com.fennerix.cim.system.fileelements;

import com.fennerix.cim.core.coreelements.LogicalIdentity;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class ImportedShare extends LogicalIdentity {

	public ImportedShare(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

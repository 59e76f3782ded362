/*
 * Base file element storing a Long size and linking to its FileSystem; DataFile and Directory
 * extend it.
 */
package com.fennerix.cim.system.fileelements;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class LogicalFile extends ManagedElement {

	public LogicalFile(ModelInstance model) {
		super(model);
	}

	public void setFileSize(Long value) { set("FileSize", value); }

	public FileStorage assocSetFileStorageGroupComponent(FileSystem other) { return link(other, true, true, FileStorage::new); }
}

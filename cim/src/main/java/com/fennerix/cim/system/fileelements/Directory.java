/*
 * LogicalFile subtype that adds contained files through DirectoryContainsFile links, which can
 * include other Directory instances.
 */
package com.fennerix.cim.system.fileelements;

import com.fennerix.model.ModelInstance;

public class Directory extends LogicalFile {

	public Directory(ModelInstance model) {
		super(model);
	}

	public DirectoryContainsFile assocAddDirectoryContainsFilePartComponent(LogicalFile other) { return link(other, false, false, DirectoryContainsFile::new); }
}

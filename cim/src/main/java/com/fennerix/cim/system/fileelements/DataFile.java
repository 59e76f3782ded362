/*
 * Ordinary file type that adds nothing to LogicalFile.
 */
package com.fennerix.cim.system.fileelements;

import com.fennerix.model.ModelInstance;

public class DataFile extends LogicalFile {

	public DataFile(ModelInstance model) {
		super(model);
	}
}

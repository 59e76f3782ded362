/*
 * A FileSystem subclass that adds nothing of its own, for database storage areas.
 */
package com.fennerix.cim.database.storage;

import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.model.ModelInstance;

public class DatabaseStorageArea extends FileSystem {

	public DatabaseStorageArea(ModelInstance model) {
		super(model);
	}
}

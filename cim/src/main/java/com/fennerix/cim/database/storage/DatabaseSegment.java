/*
 * A StorageExtent subclass with no properties of its own, for database segments.
 */
package com.fennerix.cim.database.storage;

import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.model.ModelInstance;

public class DatabaseSegment extends StorageExtent {

	public DatabaseSegment(ModelInstance model) {
		super(model);
	}
}

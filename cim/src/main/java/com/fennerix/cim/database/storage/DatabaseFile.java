/*
 * A Component association that links a database to one of its logical files.
 */
package com.fennerix.cim.database.storage;

import com.fennerix.cim.core.coreelements.Component;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.model.ModelInstance;

public class DatabaseFile extends Component {

	public DatabaseFile(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}

	/**
	 * Casts the second end to LogicalFile. If a DatabaseFile's second end is of another type, this
	 * throws ClassCastException.
	 */
	public LogicalFile getPartComponent() { return (LogicalFile) getSecond(); }
}

/*
 * A database element with size units. It can be linked to the database system it belongs to and to
 * its logical files.
 */
package com.fennerix.cim.database.system;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.cim.database.storage.DatabaseFile;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.model.ModelInstance;

public class CommonDatabase extends EnabledLogicalElement {

	public CommonDatabase(ModelInstance model) {
		super(model);
	}

	public void setSizeUnits(Integer value) { set("SizeUnits", value); }

	public AssociatedDatabaseSystem assocAddAssociatedDatabaseSystemAntecedent(DatabaseSystem other) { return link(other, true, false, AssociatedDatabaseSystem::new); }

	/**
	 * DatabaseFile.getPartComponent reads the part from the second end and casts it to
	 * LogicalFile, the same type this method accepts.
	 */
	public DatabaseFile assocAddDatabaseFilePartComponent(LogicalFile other) { return link(other, false, false, DatabaseFile::new); }
}

/*
 * A Service that also records its startup time as a string.
 */
package com.fennerix.cim.database.system;

import com.fennerix.cim.core.service.Service;
import com.fennerix.model.ModelInstance;

public class DatabaseService extends Service {

	public DatabaseService(ModelInstance model) {
		super(model);
	}

	public void setStartupTime(String value) { set("StartupTime", value); }
}

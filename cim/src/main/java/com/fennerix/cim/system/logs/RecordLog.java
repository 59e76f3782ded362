/*
 * Record log that adds nothing to EnabledLogicalElement; LogEntry links to it.
 */
package com.fennerix.cim.system.logs;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.model.ModelInstance;

public class RecordLog extends EnabledLogicalElement {

	public RecordLog(ModelInstance model) {
		super(model);
	}
}

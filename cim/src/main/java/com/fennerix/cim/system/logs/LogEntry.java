/*
 * Log record element that attaches to one RecordLog through a LogManagesRecord link created with
 * both flags true.
 */
package com.fennerix.cim.system.logs;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class LogEntry extends ManagedElement {

	public LogEntry(ModelInstance model) {
		super(model);
	}

	public LogManagesRecord assocSetLogManagesRecordLog(RecordLog other) { return link(other, true, true, LogManagesRecord::new); }
}

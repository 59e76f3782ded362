/*
 * Association between a RecordLog and its LogEntry that extends AssociationClass directly instead
 * of Dependency.
 */
package com.fennerix.cim.system.logs;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public class LogManagesRecord extends AssociationClass {

	public LogManagesRecord(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

/*
 * Component association tying a LogicalFile to its FileSystem, built from LogicalFile with both
 * link flags true.
 */
package com.fennerix.cim.system.fileelements;

import com.fennerix.cim.core.coreelements.Component;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class FileStorage extends Component {

	public FileStorage(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

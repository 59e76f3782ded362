/*
 * A Service subclass that adds no properties or links beyond those of Service.
 */
package com.fennerix.cim.core.virtualization;

import com.fennerix.cim.core.service.Service;
import com.fennerix.model.ModelInstance;

public class VirtualSystemManagementService extends Service {

	public VirtualSystemManagementService(ModelInstance model) {
		super(model);
	}
}

/*
 * Forwarding service type that adds nothing to Service; SwitchService extends it.
 */
package com.fennerix.cim.network.routingforwarding;

import com.fennerix.cim.core.service.Service;
import com.fennerix.model.ModelInstance;

public class ForwardingService extends Service {

	public ForwardingService(ModelInstance model) {
		super(model);
	}
}

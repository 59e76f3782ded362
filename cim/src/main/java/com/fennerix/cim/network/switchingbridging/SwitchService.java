/*
 * Switching service, a ForwardingService subtype that SwitchPort links to through SwitchesAmong.
 */
package com.fennerix.cim.network.switchingbridging;

import com.fennerix.cim.network.routingforwarding.ForwardingService;
import com.fennerix.model.ModelInstance;

public class SwitchService extends ForwardingService {

	public SwitchService(ModelInstance model) {
		super(model);
	}
}

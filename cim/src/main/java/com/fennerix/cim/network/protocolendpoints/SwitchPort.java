/*
 * Switch port endpoint with no properties; it adds ActiveConnection links to LAN endpoints and a
 * SwitchesAmong link to its SwitchService.
 */
package com.fennerix.cim.network.protocolendpoints;

import com.fennerix.cim.core.service.ProtocolEndpoint;
import com.fennerix.cim.network.switchingbridging.SwitchService;
import com.fennerix.cim.network.switchingbridging.SwitchesAmong;
import com.fennerix.model.ModelInstance;

public class SwitchPort extends ProtocolEndpoint {

	public SwitchPort(ModelInstance model) {
		super(model);
	}

	public ActiveConnection assocAddActiveConnectionAntecedent(LANEndpoint other) { return link(other, true, false, ActiveConnection::new); }

	/**
	 * Set-style link with the second flag true, unlike the add-style ActiveConnection link above.
	 */
	public SwitchesAmong assocSetSwitchesAmongDependent(SwitchService other) { return link(other, false, true, SwitchesAmong::new); }
}

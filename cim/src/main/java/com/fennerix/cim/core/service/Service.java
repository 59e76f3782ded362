/*
 * An abstract service element with a system name and a started flag. It can be linked to the
 * computer system that hosts it and to the protocol endpoints it depends on.
 */
package com.fennerix.cim.core.service;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.model.ModelInstance;

public abstract class Service extends EnabledLogicalElement {

	protected Service(ModelInstance model) {
		super(model);
	}

	public void setSystemName(String value) { set("SystemName", value); }

	public void setStarted(Boolean value) { set("Started", value); }

	/**
	 * Passes true, true, like the other assocSet methods, with the computer system as the
	 * antecedent.
	 */
	public HostedService assocSetHostedServiceAntecedent(ComputerSystem other) { return link(other, true, true, HostedService::new); }

	public ServiceSAPDependency assocAddServiceSAPDependencyAntecedent(ProtocolEndpoint other) { return link(other, true, false, ServiceSAPDependency::new); }
}

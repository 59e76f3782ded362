/*
 * A ComputerSystem with an InstallDate string property; assocAddHostingCSAntecedent puts the host
 * in the first role, without replace, so earlier hosts stay linked.
 */
package com.fennerix.cim.system.systemelements;

import com.fennerix.model.ModelInstance;

public class VirtualComputerSystem extends ComputerSystem {

	public VirtualComputerSystem(ModelInstance model) {
		super(model);
	}

	public void setInstallDate(String value) { set("InstallDate", value); }

	public String getInstallDate() { return get("InstallDate"); }

	public HostingCS assocAddHostingCSAntecedent(ComputerSystem other) { return link(other, true, false, HostingCS::new); }
}

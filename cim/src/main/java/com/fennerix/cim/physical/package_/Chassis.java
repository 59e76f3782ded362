/*
 * Physical chassis holding manufacturer, model and serial number strings, and linking to the
 * ComputerSystem it packages through ComputerSystemPackage associations built with both flags
 * false.
 */
package com.fennerix.cim.physical.package_;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.model.ModelInstance;

public class Chassis extends ManagedElement {

	public Chassis(ModelInstance model) {
		super(model);
	}

	public void setManufacturer(String value) { set("Manufacturer", value); }

	public void setModel(String value) { set("Model", value); }

	public void setSerialNumber(String value) { set("SerialNumber", value); }

	public ComputerSystemPackage assocAddComputerSystemPackageDependent(ComputerSystem other) { return link(other, false, false, ComputerSystemPackage::new); }
}

/*
 * An abstract device element that holds a device ID, a system name and error details. It can be
 * linked to resource allocation setting data and to the computer system that holds it.
 */
package com.fennerix.cim.core.device;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.cim.core.resource.ResourceAllocationSettingData;
import com.fennerix.cim.core.settings.ElementSettingData;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.system.systemelements.SystemDevice;
import com.fennerix.model.ModelInstance;

public abstract class LogicalDevice extends EnabledLogicalElement {

	protected LogicalDevice(ModelInstance model) {
		super(model);
	}

	public void setDeviceID(String value) { set("DeviceID", value); }

	/**
	 * Reads the same DeviceID key the setter writes.
	 */
	public String getDeviceID() { return get("DeviceID"); }

	public void setSystemName(String value) { set("SystemName", value); }

	public void setErrorDescription(String value) { set("ErrorDescription", value); }

	public void setLastErrorCode(Long value) { set("LastErrorCode", value); }

	/**
	 * Accepts only ResourceAllocationSettingData and passes false first. ManagedElement's own
	 * ElementSettingData method takes any element and passes true.
	 */
	public ElementSettingData assocAddElementSettingDataSettingData(ResourceAllocationSettingData other) { return link(other, false, false, ElementSettingData::new); }

	/**
	 * Passes true, true, like the other assocSet methods, with the computer system as the group
	 * component.
	 */
	public SystemDevice assocSetSystemDeviceGroupComponent(ComputerSystem other) { return link(other, true, true, SystemDevice::new); }
}

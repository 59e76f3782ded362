/*
 * Processor device whose setters and getter store clock speeds, widths, family, load and
 * descriptions under fixed property keys in the store inherited from LogicalDevice.
 */
package com.fennerix.cim.device.processor;

import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.model.ModelInstance;

public class Processor extends LogicalDevice {

	public Processor(ModelInstance model) {
		super(model);
	}

	/**
	 * Passes one description at a time to the inherited add, whereas ComputerSystem replaces its
	 * whole IdentifyingDescriptions list through set.
	 */
	public void addIdentifyingDescriptions(String value) { add("IdentifyingDescriptions", value); }

	public void setMaxClockSpeed(Long value) { set("MaxClockSpeed", value); }

	public Long getMaxClockSpeed() { return get("MaxClockSpeed"); }

	public void setAddressWidth(Integer value) { set("AddressWidth", value); }

	public void setCurrentClockSpeed(Long value) { set("CurrentClockSpeed", value); }

	public void setDataWidth(Integer value) { set("DataWidth", value); }

	public void setFamily(Integer value) { set("Family", value); }

	public void setLoadPercentage(Integer value) { set("LoadPercentage", value); }

	public void setOtherFamilyDescription(String value) { set("OtherFamilyDescription", value); }
}

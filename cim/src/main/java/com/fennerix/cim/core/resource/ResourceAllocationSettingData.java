/*
 * Setting data for a resource allocation: virtual quantity and its units, limit, reservation,
 * weight, resource type and configuration name, each stored under its own key. Only the virtual
 * quantity can be read back. LogicalDevice links this data to a device through ElementSettingData.
 */
package com.fennerix.cim.core.resource;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class ResourceAllocationSettingData extends ManagedElement {

	public ResourceAllocationSettingData(ModelInstance model) {
		super(model);
	}

	public void setVirtualQuantity(Long value) { set("VirtualQuantity", value); }

	public Long getVirtualQuantity() { return get("VirtualQuantity"); }

	public void setConfigurationName(String value) { set("ConfigurationName", value); }

	public void setLimit(Long value) { set("Limit", value); }

	public void setReservation(Long value) { set("Reservation", value); }

	public void setResourceType(Integer value) { set("ResourceType", value); }

	public void setVirtualQuantityUnits(String value) { set("VirtualQuantityUnits", value); }

	public void setWeight(Long value) { set("Weight", value); }
}

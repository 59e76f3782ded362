/*
 * Settings data with a ConfigurationID and three kinds of link, each made by link with its own
 * role order and replace flag.
 */
package com.fennerix.cim.system.systemelements;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.resource.ResourceAllocationSettingData;
import com.fennerix.model.ModelInstance;

public class VirtualSystemSettingData extends ManagedElement {

	public VirtualSystemSettingData(ModelInstance model) {
		super(model);
	}

	public void setConfigurationID(String value) { set("ConfigurationID", value); }

	/**
	 * The system takes the first role; with replace, linking a new VirtualComputerSystem removes
	 * the earlier SnapshotOfVirtualSystem whose end has exactly that class.
	 */
	public SnapshotOfVirtualSystem assocSetSnapshotOfVirtualSystemAntecedent(VirtualComputerSystem other) { return link(other, true, true, SnapshotOfVirtualSystem::new); }

	public Synchronized assocAddSynchronizedSystemElement(ManagedElement other) { return link(other, true, false, Synchronized::new); }

	public VirtualSystemSettingDataComponent assocAddVirtualSystemSettingDataComponentPartComponent(ResourceAllocationSettingData other) { return link(other, false, false, VirtualSystemSettingDataComponent::new); }
}

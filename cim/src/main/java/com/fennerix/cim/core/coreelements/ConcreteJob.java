/*
 * A job element with status and owner properties. It can be linked to the elements it affects, to
 * job setting data through SettingsDefineState, and to an owning element.
 */
package com.fennerix.cim.core.coreelements;

import com.fennerix.cim.core.settings.SettingsDefineState;
import com.fennerix.cim.system.processing.JobSettingData;
import com.fennerix.model.ModelInstance;

public class ConcreteJob extends ManagedElement {

	public ConcreteJob(ModelInstance model) {
		super(model);
	}

	public void setJobStatus(String value) { set("JobStatus", value); }

	public void setOwner(String value) { set("Owner", value); }

	public AffectedJobElement assocAddAffectedJobElementAffectedElement(ManagedElement other) { return link(other, true, false, AffectedJobElement::new); }

	/**
	 * Of the three links here, only this one passes false as link's first flag; the other two pass
	 * true.
	 */
	public SettingsDefineState assocAddSettingsDefineStateSettingData(JobSettingData other) { return link(other, false, false, SettingsDefineState::new); }

	/**
	 * Like every assocSet method, this passes true as the second flag.
	 */
	public OwningJobElement assocSetOwningJobElementOwningElement(ManagedElement other) { return link(other, true, true, OwningJobElement::new); }
}

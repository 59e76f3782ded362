/*
 * An abstract element that holds enabled state, health state and status. It can be linked to a
 * service it is offered and to enabled logical elements that are its system components.
 */
package com.fennerix.cim.core.coreelements;

import com.fennerix.cim.core.service.ServiceAvailableToElement;
import com.fennerix.model.ModelInstance;

public abstract class EnabledLogicalElement extends ManagedElement {

	protected EnabledLogicalElement(ModelInstance model) {
		super(model);
	}

	public void setEnabledState(Integer value) { set("EnabledState", value); }

	/**
	 * Reads the same EnabledState key the setter writes, so the two key strings must stay
	 * identical.
	 */
	public Integer getEnabledState() { return get("EnabledState"); }

	public void setHealthState(Integer value) { set("HealthState", value); }

	public void setStatus(String value) { set("Status", value); }

	public ServiceAvailableToElement assocAddServiceAvailableToElementServiceProvided(ManagedElement other) { return link(other, true, false, ServiceAvailableToElement::new); }

	/**
	 * Accepts only EnabledLogicalElement parts, which is narrower than ManagedElement's general
	 * part component link that takes any element.
	 */
	public SystemComponent assocAddSystemComponentPartComponent(EnabledLogicalElement other) { return link(other, false, false, SystemComponent::new); }
}

/*
 * An abstract enabled logical element with a protocol interface type, which Service can link to
 * through ServiceSAPDependency.
 */
package com.fennerix.cim.core.service;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.model.ModelInstance;

public abstract class ProtocolEndpoint extends EnabledLogicalElement {

	protected ProtocolEndpoint(ModelInstance model) {
		super(model);
	}

	public void setProtocolIFType(Integer value) { set("ProtocolIFType", value); }
}

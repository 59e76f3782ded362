/*
 * A software feature element whose two setters store identifying number and version under keys of
 * the same name; it adds no getters or associations.
 */
package com.fennerix.cim.application.deploymentmodel;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class SoftwareFeature extends ManagedElement {

	public SoftwareFeature(ModelInstance model) {
		super(model);
	}

	public void setIdentifyingNumber(String value) { set("IdentifyingNumber", value); }

	public void setVersion(String value) { set("Version", value); }
}

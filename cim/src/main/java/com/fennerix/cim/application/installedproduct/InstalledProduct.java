/*
 * An installed-product element that records product name, vendor, version, identifying number and
 * system ID. Each value is stored through set under a key of the same name. It has no getters or
 * associations of its own.
 */
package com.fennerix.cim.application.installedproduct;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class InstalledProduct extends ManagedElement {

	public InstalledProduct(ModelInstance model) {
		super(model);
	}

	public void setProductIdentifyingNumber(String value) { set("ProductIdentifyingNumber", value); }

	public void setProductName(String value) { set("ProductName", value); }

	public void setProductVendor(String value) { set("ProductVendor", value); }

	public void setProductVersion(String value) { set("ProductVersion", value); }

	public void setSystemID(String value) { set("SystemID", value); }
}

/*
 * A product element with vendor, version and identifying number. Vendor and version can be read
 * back; the identifying number has only a setter.
 */
package com.fennerix.cim.core.productfru;

import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.application.installedproduct.InstalledProductImage;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class Product extends ManagedElement {

	public Product(ModelInstance model) {
		super(model);
	}

	public void setVendor(String value) { set("Vendor", value); }

	public String getVendor() { return get("Vendor"); }

	public void setVersion(String value) { set("Version", value); }

	public String getVersion() { return get("Version"); }

	public void setIdentifyingNumber(String value) { set("IdentifyingNumber", value); }

	/**
	 * Links an installed product to this product, passing false as link's first flag, as
	 * ManagedElement does for its member and part roles.
	 */
	public InstalledProductImage assocAddInstalledProductImageCollection(InstalledProduct other) { return link(other, false, false, InstalledProductImage::new); }
}

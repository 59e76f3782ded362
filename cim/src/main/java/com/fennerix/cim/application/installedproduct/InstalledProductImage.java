/*
 * An association between two managed elements with no properties of its own.
 * Product.assocAddInstalledProductImageCollection creates it, with an InstalledProduct at the
 * other end.
 */
package com.fennerix.cim.application.installedproduct;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public class InstalledProductImage extends AssociationClass {

	public InstalledProductImage(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

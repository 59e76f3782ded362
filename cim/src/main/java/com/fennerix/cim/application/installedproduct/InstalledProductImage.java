package com.fennerix.cim.application.installedproduct;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

import java.util.List;

public class InstalledProductImage extends AssociationClass {

	private static final List<String> ROLES = List.of("Product", "Collection");

	public InstalledProductImage(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}

	@Override
	public List<String> getRoles() { return ROLES; }
}

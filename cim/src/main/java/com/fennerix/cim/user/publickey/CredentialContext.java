package com.fennerix.cim.user.publickey;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

import java.util.List;

public class CredentialContext extends AssociationClass {

	private static final List<String> ROLES = List.of("ElementInContext", "ElementProvidingContext");

	public CredentialContext(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}

	@Override
	public List<String> getRoles() { return ROLES; }
}

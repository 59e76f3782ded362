package com.fennerix.cim.core.service;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

import java.util.List;

public class ServiceAvailableToElement extends AssociationClass {

	private static final List<String> ROLES = List.of("ServiceProvided", "UserOfService");

	public ServiceAvailableToElement(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}

	@Override
	public List<String> getRoles() { return ROLES; }

	public ManagedElement getUserOfService() { return getSecond(); }
}

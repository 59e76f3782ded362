/*
 * Replication service that ties ConcreteJob instances to itself through OwningJobElement
 * associations, using an add-style link with both flags false.
 */
package com.fennerix.cim.device.storageservices;

import com.fennerix.cim.core.coreelements.ConcreteJob;
import com.fennerix.cim.core.coreelements.OwningJobElement;
import com.fennerix.cim.core.service.Service;
import com.fennerix.model.ModelInstance;

public class ReplicationService extends Service {

	public ReplicationService(ModelInstance model) {
		super(model);
	}

	public OwningJobElement assocAddOwningJobElementOwnedElement(ConcreteJob other) { return link(other, false, false, OwningJobElement::new); }
}

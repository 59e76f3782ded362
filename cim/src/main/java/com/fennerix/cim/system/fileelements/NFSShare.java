/*
 * NFS share element that ties itself to the ManagedElement it shares through a SharedElement link
 * with both flags true.
 */
package com.fennerix.cim.system.fileelements;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class NFSShare extends ManagedElement {

	public NFSShare(ModelInstance model) {
		super(model);
	}

	public SharedElement assocSetSharedElementSystemElement(ManagedElement other) { return link(other, true, true, SharedElement::new); }
}

/*
 * An association that X509Certificate creates, with the certificate first and the element
 * providing context second; it adds nothing to AssociationClass.
 */
package com.fennerix.cim.user.publickey;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;

public class CredentialContext extends AssociationClass {

	public CredentialContext(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}

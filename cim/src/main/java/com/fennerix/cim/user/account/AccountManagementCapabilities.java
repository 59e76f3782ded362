/*
 * A managed element type with no properties or links of its own.
 */
package com.fennerix.cim.user.account;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class AccountManagementCapabilities extends ManagedElement {

	public AccountManagementCapabilities(ModelInstance model) {
		super(model);
	}
}

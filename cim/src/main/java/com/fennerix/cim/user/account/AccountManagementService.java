/*
 * A Service subtype that adds no properties, links or behavior.
 */
package com.fennerix.cim.user.account;

import com.fennerix.cim.core.service.Service;
import com.fennerix.model.ModelInstance;

public class AccountManagementService extends Service {

	public AccountManagementService(ModelInstance model) {
		super(model);
	}
}

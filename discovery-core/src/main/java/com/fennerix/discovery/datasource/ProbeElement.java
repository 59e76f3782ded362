/*
 * Maps each probe element kind to the managed-element class it targets; ACCOUNT is the only
 * constant.
 */
package com.fennerix.discovery.datasource;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.user.account.Account;

public enum ProbeElement {
	//Account
	ACCOUNT(Account.class)
	;
	
	private final Class<? extends ManagedElement> targetClass;
	
	private ProbeElement( Class<? extends ManagedElement> targetClass) {
		this.targetClass=targetClass;
	}
	
	
	
	public Class<? extends ManagedElement> getTargetClass(){
		return this.targetClass;
	}
}

/*
 * An account whose UserID, Descriptions, ObjectClass and StatusDescriptions live in the inherited
 * property map; each setter stores the given object itself, and passing null removes that
 * property.
 */
package com.fennerix.cim.user.account;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.model.ModelInstance;

import java.util.List;
import java.util.Set;

public class Account extends EnabledLogicalElement {

	public Account(ModelInstance model) {
		super(model);
	}

	public void setUserID(String value) { set("UserID", value); }

	public String getUserID() { return get("UserID"); }

	public void setDescriptions(Set<String> value) { set("Descriptions", value); }

	public void setObjectClass(Set<String> value) { set("ObjectClass", value); }

	public void setStatusDescriptions(List<String> value) { set("StatusDescriptions", value); }
}

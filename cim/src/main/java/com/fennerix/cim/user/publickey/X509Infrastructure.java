/*
 * Abstract base of X509Certificate that adds only Version_Enum, whose getValue gives an Integer
 * code, for example 3 for V3, in the type setVersion takes.
 */
package com.fennerix.cim.user.publickey;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public abstract class X509Infrastructure extends ManagedElement {

	protected X509Infrastructure(ModelInstance model) {
		super(model);
	}

	public enum Version_Enum {
		UNKNOWN(0), V1(1), V2(2), V3(3);

		private final Integer value;

		Version_Enum(int value) { this.value = value; }

		public Integer getValue() { return value; }
	}
}

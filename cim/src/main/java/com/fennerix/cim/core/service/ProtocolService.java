/*
 * A service that records its protocol as an Integer code, with OtherProtocol holding a name as
 * text.
 */
package com.fennerix.cim.core.service;

import com.fennerix.model.ModelInstance;

public class ProtocolService extends Service {

	public ProtocolService(ModelInstance model) {
		super(model);
	}

	public void setOtherProtocol(String value) { set("OtherProtocol", value); }

	public void setProtocol(Integer value) { set("Protocol", value); }

	/**
	 * getValue gives the Integer code ready for setProtocol, which is 1 for OTHER.
	 */
	public enum Protocol_Enum {
		OTHER(1);

		private final Integer value;

		Protocol_Enum(int value) { this.value = value; }

		public Integer getValue() { return value; }
	}
}

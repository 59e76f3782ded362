/*
 * Maps integer values, held as strings, to their names for one named enumeration. A lookup with no
 * entry gives whatever the supplied map returns for a missing key.
 */
package com.fennerix.discovery.probe.vmm;

import java.util.HashMap;
import java.util.Map;

public class PowerShellEnum {
	private String name;
	private Map<String, String> valueMap;

	public PowerShellEnum(String name, Map<String, String> valueMap) {
		this.valueMap = new HashMap<String, String>();
		this.name = name;
		this.valueMap = valueMap;
	}

	public String getStringValue(String integerValue) {
		return valueMap.get(integerValue);
	}
}

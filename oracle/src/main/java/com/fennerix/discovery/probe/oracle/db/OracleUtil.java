package com.fennerix.discovery.probe.oracle.db;

import com.fennerix.cim.core.coreelements.ManagedElement;

public class OracleUtil {
	
	/**
	 * Lower-cases the text, splits on "_", and capitalises each part after the first. Example:
	 * "TABLE_SPACE_1" gives "tableSpace1". Null returns null.
	 */
	public static String makeCamelCase(String string) {
		// Convert the string to lower case and split the string.
		if (string == null) return string;
		String[] strArray = string.toLowerCase().split("_");
		// Walk through the string and convert things to camel case.
		String camelCaseString = "";
		for (String split : strArray) {
			if (camelCaseString.isEmpty()) {
				camelCaseString += split;
			} else if (!split.isEmpty()) {
				camelCaseString += split.substring(0, 1).toUpperCase() + split.substring(1);
			}
		}
		//Remove anything that is not alpha-numeric
		return camelCaseString.replaceAll("[^A-Za-z0-9]", "");
	}
	
	/**
	 * Does nothing for a null element or key. The key and String values are trimmed before
	 * storing.
	 */
	public static void safeSetCustomAttribute(ManagedElement element, String key, Object value) {
		if (element == null || key == null) return;
		if (value instanceof String) {
			value = ((String) value).trim();
		}
		element.setCustomAttribute(key.trim(), value);
	}
}

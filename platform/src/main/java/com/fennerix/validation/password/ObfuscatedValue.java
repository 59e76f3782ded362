/*
 * Holds one string, possibly null, and reports whether it is made up only of '*' characters.
 */
package com.fennerix.validation.password;

/** A value that may be shown masked as stars. */
public class ObfuscatedValue {

	private final String value;

	public ObfuscatedValue(String value) {
		this.value = value;
	}

	/** True when the value is only stars; null and empty count as stars. */
	public boolean isAllStars() {
		if (value == null)
			return true;
		// The loop stops at the first character that is not a star, and an empty string skips the
		// loop and gives true.
		for (int i = 0; i < value.length(); i++)
			if (value.charAt(i) != '*')
				return false;
		return true;
	}
}

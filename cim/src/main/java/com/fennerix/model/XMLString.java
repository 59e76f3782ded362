/*
 * Strips code points outside the XML 1.0 character ranges and returns null for null.
 */
package com.fennerix.model;

public class XMLString {

	/** Removes the characters XML 1.0 does not allow (control characters other than tab, LF, CR, etc.). */
	public static String removeInvalidChars(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(s.length());
		// Filters by code point, so a surrogate pair stays whole while a lone surrogate falls
		// outside every range and is dropped.
		s.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || c >= 0x20 && c <= 0xD7FF
				|| c >= 0xE000 && c <= 0xFFFD || c >= 0x10000 && c <= 0x10FFFF).forEach(b::appendCodePoint);
		// Equal lengths mean nothing was removed, so the original String is returned.
		return b.length() == s.length() ? s : b.toString();
	}
}

/*
 * Works on LDAP attribute names and binary attribute values. Name helpers strip the ";range="
 * option or any option from an attribute name, and baseName combines this with lower-casing so
 * that isWhiteListedAttribute can test it against a fixed set. Value helpers turn raw bytes into
 * text: a SID as "S-rev-authority-sub...", a 16-byte GUID in 8-4-4-4-12 form, or plain hex. Every
 * method returns null for null input and keeps no state.
 */
package com.fennerix.ldap.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Attribute name options and binary value conversions.
 */
public final class LdapValueUtil {

	/** Multi-valued attributes whose values may exceed the size limit for copied values. */
	private static final Set<String> WHITE_LISTED = new HashSet<>(Arrays.asList("member", "memberof",
			"uniquemember", "memberuid", "proxyaddresses", "serviceprincipalname"));

	/**
	 * Maps a nibble 0..15 to its lower-case digit; toGuid and toHex both index it.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private LdapValueUtil() {
	}

	/**
	 * The attribute name of a ranged value ("member;range=0-1499" gives "member"), or null when
	 * the name carries no range option.
	 */
	public static String getRangeAttributeName(String attributeName) {
		if (attributeName == null) {
			return null;
		}
		// Only the search is lower-cased, so ";Range=" also matches while the returned prefix
		// keeps its case: "Member;Range=0-1499" gives "Member". Because i must be above 0, a name
		// that starts with the option gives null.
		final int i = attributeName.toLowerCase(Locale.ROOT).indexOf(";range=");
		return i > 0 ? attributeName.substring(0, i) : null;
	}

	/**
	 * The attribute name without its options ("ms-ds-creatorsid;binary" gives "ms-ds-creatorsid"),
	 * or null when the name has none.
	 */
	public static String getRenamedAttributeName(String attributeName) {
		if (attributeName == null) {
			return null;
		}
		// Cuts at the first ';', so "a;x;y" gives "a" and every option goes at once.
		final int i = attributeName.indexOf(';');
		return i > 0 ? attributeName.substring(0, i) : null;
	}

	/**
	 * True for attributes that are copied whatever the size of their values.
	 */
	public static boolean isWhiteListedAttribute(String attributeName) {
		return attributeName != null && WHITE_LISTED.contains(baseName(attributeName));
	}

	/**
	 * The lower-cased attribute name without options.
	 */
	static String baseName(String attributeName) {
		final String renamed = getRenamedAttributeName(attributeName);
		// A name with no option is lower-cased whole: "memberOf;range=0-99" gives "memberof", and
		// "MemberOf" also gives "memberof".
		return (renamed != null ? renamed : attributeName).toLowerCase(Locale.ROOT);
	}

	/**
	 * A binary security identifier as text (S-1-5-21-...), or null when the bytes are no SID.
	 */
	public static String toSid(byte[] b) {
		// Byte 1 holds the sub-authority count, so the length must be exactly 8 plus 4 per
		// sub-authority; with 5 that is 28 bytes. The length < 8 test runs first so b[1] is never
		// read from a shorter array.
		if (b == null || b.length < 8 || b.length != 8 + 4 * (b[1] & 0xff)) {
			return null;
		}
		long authority = 0;
		for (int i = 2; i < 8; i++) {
			// The six authority bytes are read big-endian into a long, so 0,0,0,0,0,5 gives 5.
			authority = (authority << 8) | (b[i] & 0xff);
		}
		final StringBuilder sb = new StringBuilder("S-").append(b[0] & 0xff).append('-').append(authority);
		for (int i = 8; i < b.length; i += 4) {
			// Each sub-authority is an unsigned 32-bit little-endian value; the 0xffL masks keep
			// values above 2^31 positive. Bytes 0x15,0,0,0 give 21.
			final long sub = (b[i] & 0xffL) | (b[i + 1] & 0xffL) << 8 | (b[i + 2] & 0xffL) << 16
					| (b[i + 3] & 0xffL) << 24;
			sb.append('-').append(sub);
		}
		return sb.toString();
	}

	/**
	 * A 16-byte GUID in the standard text form, whose first three groups are stored
	 * little-endian; null for any other length.
	 */
	public static String toGuid(byte[] b) {
		if (b == null || b.length != 16) {
			return null;
		}
		// Byte indexes in output order, with -1 marking a dash. The first group is reversed (3..0)
		// and the next two are byte-swapped, while the last eight bytes keep their stored order.
		// The result is 32 digits and 4 dashes, which is 36 characters.
		final int[] order = { 3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15 };
		final StringBuilder sb = new StringBuilder(36);
		for (int i : order) {
			if (i < 0) {
				sb.append('-');
			} else {
				// The & 0xf drops the sign bits that >> copies from a negative byte: 0xAB is -85,
				// -85 >> 4 is -6, and -6 & 0xf is 10, which gives 'a'.
				sb.append(HEX[(b[i] >> 4) & 0xf]).append(HEX[b[i] & 0xf]);
			}
		}
		return sb.toString();
	}

	/**
	 * Bytes as lower-case hex digits.
	 */
	public static String toHex(byte[] b) {
		if (b == null) {
			return null;
		}
		// Two digits for each byte. An empty array gives "".
		final StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(HEX[(x >> 4) & 0xf]).append(HEX[x & 0xf]);
		}
		return sb.toString();
	}
}

/*
 * Every check parses the text into raw bytes, 4 for IPv4 and 16 for IPv6, and treats a null result
 * as invalid. The loopback checks pass those bytes to InetAddress.getByAddress, which builds an
 * address without any name lookup. ipv6ToBytes splits on the single allowed "::" and lets
 * groupsToBytes parse each side, reusing ipv4ToBytes for a dotted tail. get() returns one shared
 * instance that holds no state.
 */
package com.fennerix.validation.ip;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Checks IP address literals; never looks up host names. */
public class IPAddressValidator {

	private static final IPAddressValidator instance = new IPAddressValidator();

	public static IPAddressValidator get() {
		return instance;
	}

	public boolean isValidAddressIP(String address) {
		// Null, or any text that fits neither form, gives false.
		return isValidAddressIPv4(address) || isValidAddressIPv6(address);
	}

	/** Dotted decimal with four parts of 0-255, without leading zeros. */
	public boolean isValidAddressIPv4(String address) {
		return ipv4ToBytes(address) != null;
	}

	/** Full or "::"-shortened form, optionally ending in dotted IPv4 and with a "%zone". */
	public boolean isValidAddressIPv6(String address) {
		return ipv6ToBytes(address) != null;
	}

	public boolean isValidNonLoopbackIP(String address) {
		return isValidNonLoopbackIPv4(address) || isValidNonLoopbackIPv6(address);
	}

	public boolean isValidNonLoopbackIPv4(String address) {
		final byte[] bytes = ipv4ToBytes(address);
		return bytes != null && !isLoopback(bytes);
	}

	public boolean isValidNonLoopbackIPv6(String address) {
		final byte[] bytes = ipv6ToBytes(address);
		return bytes != null && !isLoopback(bytes);
	}

	/** @throws IllegalArgumentException when the address is not an IPv4 literal */
	public long ipv4ToLong(String address) {
		final byte[] bytes = ipv4ToBytes(address);
		if (bytes == null)
			throw new IllegalArgumentException("Not an IPv4 address: " + address);
		long value = 0;
		for (final byte b : bytes)
			value = (value << 8) | (b & 0xFF);
		return value;
	}

	/** @throws IllegalArgumentException when the value is outside 0 - 2^32-1 */
	public String longToIpv4(long value) {
		if (value < 0 || value > 0xFFFFFFFFL)
			throw new IllegalArgumentException("Not an IPv4 address value: " + value);
		return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
	}

	private static boolean isLoopback(byte[] bytes) {
		try {
			return InetAddress.getByAddress(bytes).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	private static byte[] ipv4ToBytes(String address) {
		if (address == null)
			return null;
		// The -1 limit keeps trailing empty parts, so "1.2.3." splits into four parts with an
		// empty last one and is rejected.
		final String[] parts = address.split("\\.", -1);
		if (parts.length != 4)
			return null;
		final byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			final String part = parts[i];
			// Leading zeros are refused, so "010" is never read as 10. At most three digits keeps
			// parseInt far from overflow.
			if (part.isEmpty() || part.length() > 3 || (part.length() > 1 && part.charAt(0) == '0'))
				return null;
			// Only ASCII digits pass, which also rules out a sign and the non-ASCII digits that
			// parseInt would accept.
			for (int c = 0; c < part.length(); c++)
				if (part.charAt(c) < '0' || part.charAt(c) > '9')
					return null;
			final int value = Integer.parseInt(part);
			if (value > 255)
				return null;
			bytes[i] = (byte) value;
		}
		return bytes;
	}

	private static byte[] ipv6ToBytes(String address) {
		if (address == null)
			return null;
		String addr = address;
		final int zone = addr.indexOf('%');
		if (zone >= 0) {
			// A zone marker with nothing after it, as in "fe80::1%", is invalid; the zone text
			// itself is not checked.
			if (zone == addr.length() - 1)
				return null;
			addr = addr.substring(0, zone);
		}
		// Without a colon the text can't be IPv6, so a plain IPv4 address is rejected here.
		if (addr.indexOf(':') < 0)
			return null;

		final int gap = addr.indexOf("::");
		// A second "::" is rejected. So is ":::", because the search from gap + 1 finds an
		// overlapping one.
		if (gap >= 0 && addr.indexOf("::", gap + 1) >= 0)
			return null;
		final String head = gap >= 0 ? addr.substring(0, gap) : addr;
		final String tail = gap >= 0 ? addr.substring(gap + 2) : "";

		// Only when there is no gap may the head end in dotted IPv4; with a gap, an IPv4 part can
		// only be in the tail.
		final byte[] headBytes = groupsToBytes(head, gap < 0);
		final byte[] tailBytes = groupsToBytes(tail, true);
		if (headBytes == null || tailBytes == null)
			return null;
		final int total = headBytes.length + tailBytes.length;
		// Without "::" the groups must fill all 16 bytes; with it, at most 14, since "::" stands
		// for at least one zero group. Example: "2001:db8::1" gives a 4-byte head and a 2-byte
		// tail, placed at the start and end with ten zero bytes between.
		if (gap < 0 ? total != 16 : total > 14)
			return null;

		final byte[] bytes = new byte[16];
		System.arraycopy(headBytes, 0, bytes, 0, headBytes.length);
		System.arraycopy(tailBytes, 0, bytes, 16 - tailBytes.length, tailBytes.length);
		return bytes;
	}

	/** Colon-separated hex groups; the last may be a dotted IPv4 address when mayEndInIPv4. */
	private static byte[] groupsToBytes(String groups, boolean mayEndInIPv4) {
		if (groups.isEmpty())
			return new byte[0];
		final String[] parts = groups.split(":", -1);
		// Two bytes per group plus two spare covers a last part in dotted IPv4, which takes four
		// bytes instead of two.
		final byte[] bytes = new byte[parts.length * 2 + 2];
		int length = 0;
		for (int i = 0; i < parts.length; i++) {
			final String part = parts[i];
			if (i == parts.length - 1 && mayEndInIPv4 && part.indexOf('.') >= 0) {
				final byte[] v4 = ipv4ToBytes(part);
				if (v4 == null)
					return null;
				System.arraycopy(v4, 0, bytes, length, 4);
				length += 4;
				continue;
			}
			// An empty group rejects a single leading or trailing colon, as in ":1::" or "1::2:".
			if (part.isEmpty() || part.length() > 4)
				return null;
			int value = 0;
			for (int c = 0; c < part.length(); c++) {
				final char ch = part.charAt(c);
				// Character.digit alone would also accept non-ASCII digits, so only ASCII
				// characters are passed to it.
				final int digit = ch < 128 ? Character.digit(ch, 16) : -1;
				if (digit < 0)
					return null;
				value = (value << 4) | digit;
			}
			bytes[length++] = (byte) (value >> 8);
			bytes[length++] = (byte) value;
		}
		// Trimmed to the bytes actually written, so the caller can add the two lengths to check
		// the total.
		final byte[] result = new byte[length];
		System.arraycopy(bytes, 0, result, 0, length);
		return result;
	}
}

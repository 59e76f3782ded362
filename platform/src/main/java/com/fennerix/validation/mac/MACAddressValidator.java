/*
 * Checks MAC address text against one pattern and derives facts from it. The validity test runs
 * before both the blacklist lookup and the first-octet bit test, so neither ever sees malformed
 * text, and get() returns one shared instance.
 */
package com.fennerix.validation.mac;

import java.util.Set;
import java.util.regex.Pattern;

/** Checks MAC addresses written as six hex pairs separated by ':' or '-', e.g. 00:15:5D:0A:0B:0C. */
public class MACAddressValidator {

	private static final MACAddressValidator instance = new MACAddressValidator();

	/**
	 * The back-reference \1 makes the later separators repeat the first one, so text that mixes
	 * ':' and '-' is rejected.
	 */
	private static final Pattern MAC = Pattern.compile("[0-9A-Fa-f]{2}([:-])[0-9A-Fa-f]{2}(\\1[0-9A-Fa-f]{2}){4}");

	/** Addresses that name no single adapter: none, and broadcast. */
	private static final Set<String> BLACKLIST = Set.of("000000000000", "FFFFFFFFFFFF");

	public static MACAddressValidator get() {
		return instance;
	}

	/** False for null. */
	public boolean isValidMAC(String mac) {
		return mac != null && MAC.matcher(mac).matches();
	}

	public boolean isValidAndNotBlackListed(String mac) {
		// Separators are stripped and letters upper-cased before the lookup, so colon, dash,
		// lower-case and upper-case forms of the same address all hit the set.
		return isValidMAC(mac) && !BLACKLIST.contains(hexDigits(mac));
	}

	/** True when the locally administered bit (0x02 of the first octet) of a valid address is set. */
	public boolean isLocallyAdministered(String mac) {
		// The first two characters are always hex digits here, because the pattern has already
		// matched.
		return isValidMAC(mac) && (Integer.parseInt(mac.substring(0, 2), 16) & 0x02) != 0;
	}

	private static String hexDigits(String mac) {
		return mac.replaceAll("[:-]", "").toUpperCase();
	}
}

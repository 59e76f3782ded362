/*
 * Parses and checks IPv4 ranges written as "start-end" by splitting on the hyphen and trimming
 * both halves. isValidRangeIPv4 checks the format, both addresses and their order, and never
 * throws. toTargetRange throws IllegalArgumentException for invalid addresses and leaves the order
 * check to the TargetRange constructor.
 */
package com.fennerix.discovery;

import com.fennerix.validation.ip.IPAddressValidator;

/* Utility methods for handling IPv4 range targets
 */

public class TargetUtil {
	private static String getEndIpFromRangeIPv4(String ipRange) {
		if (ipRange != null && !ipRange.isEmpty() && ipRange.length() >= "?.?.?.?-?.?.?.?".length()) {
			String[] ips = ipRange.split("-");

			if (ips.length != 2)
				return null;

			return ips[1].trim();
		}

		return null;
	}

	private static String getStartIpFromRangeIPv4(String ipRange) {
		if (ipRange != null && !ipRange.isEmpty() && ipRange.length() >= "?.?.?.?-?.?.?.?".length()) {
			String[] ips = ipRange.split("-");

			if (ips.length != 2)
				return null;

			return ips[0].trim();
		}

		return null;
	}

	public static boolean isValidRangeIPv4(String rangeStr) {
		if (rangeStr != null && !rangeStr.isEmpty() && rangeStr.length() >= "?.?.?.?-?.?.?.?".length()) {
			String[] ips = rangeStr.split("-");

			if (ips.length != 2)
				return false;

			String startIp = ips[0].trim();
			String endIp = ips[1].trim();

			if (!IPAddressValidator.get().isValidAddressIPv4(startIp) || !IPAddressValidator.get().isValidAddressIPv4(endIp))
				return false;

			// make sure startIp <= endIP
			if (IPAddressValidator.get().ipv4ToLong(endIp) < IPAddressValidator.get().ipv4ToLong(startIp))
				return false;

			return true;
		}

		return false;
	}

	public static TargetRange toTargetRange(String ipRange) {
		String startIp = getStartIpFromRangeIPv4(ipRange);
		String endIp = getEndIpFromRangeIPv4(ipRange);

		// Only the addresses are validated here; reversed bounds are rejected later by the
		// TargetRange constructor.
		if (!IPAddressValidator.get().isValidAddressIPv4(startIp))
			throw new IllegalArgumentException(new StringBuilder().append(startIp).append(" is not recognized as a valid IP address").toString());

		if (!IPAddressValidator.get().isValidAddressIPv4(endIp))
			throw new IllegalArgumentException(new StringBuilder().append(endIp).append(" is not recognized as a valid IP address").toString());

		return new TargetRange(startIp, endIp);
	}
}

/*
 * Splits an inclusive IPv4 range into the shortest list of CIDR blocks. It converts both ends to
 * numbers with IPAddressValidator and turns each block start back into text, and get() hands out
 * one shared instance.
 */
package com.fennerix.validation.ip.cidr;

import com.fennerix.validation.ip.IPAddressValidator;

import java.util.ArrayList;
import java.util.List;

/** IPv4 CIDR blocks. */
public class CIDRValidator {

	private static final CIDRValidator instance = new CIDRValidator();

	public static CIDRValidator get() {
		return instance;
	}

	/**
	 * The fewest CIDR blocks ("a.b.c.d/n") that exactly cover the range, in address order; empty
	 * when the end lies before the start.
	 *
	 * @throws IllegalArgumentException when an address is not IPv4
	 */
	public List<String> rangeToCidrList(String startIp, String endIp) {
		final IPAddressValidator ip = IPAddressValidator.get();
		long start = ip.ipv4ToLong(startIp);
		final long end = ip.ipv4ToLong(endIp);
		final List<String> blocks = new ArrayList<>();
		// Each pass emits one block and moves start just past it. With start 5 and end 10 as
		// numbers, the blocks hold 1, 2, 2 and 1 addresses and begin at 5, 6, 8 and 10. A start of
		// 0 has 64 trailing zeros as a long, so it is capped at 32 bits.
		while (start <= end) {
			// Largest block aligned at start: its size is the lowest set bit of start.
			int hostBits = start == 0 ? 32 : Long.numberOfTrailingZeros(start);
			// Shrink it until it ends within the range.
			while (hostBits > 0 && start + (1L << hostBits) - 1 > end)
				hostBits--;
			blocks.add(ip.longToIpv4(start) + "/" + (32 - hostBits));
			// Long arithmetic keeps the step past the last block from overflowing, even for a /0
			// block starting at 0.
			start += 1L << hostBits;
		}
		return blocks;
	}
}

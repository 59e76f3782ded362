/*
 * Models a contiguous IPv4 address block stored as two long values, inclusive at both ends. It
 * acts both as a single Target, named after its first address, and as a TargetSet of one Target
 * per address. The String constructors convert addresses through IPAddressValidator and delegate
 * to the long constructor, which rejects negative or reversed bounds. Ranges flagged for CIDR
 * display are also checked to map to exactly one CIDR block. The per-address targets and the CIDR
 * string are built on first request and cached in transient fields, so they are rebuilt after
 * deserialization.
 */
package com.fennerix.discovery;

import com.fennerix.validation.ip.IPAddressValidator;
import com.fennerix.validation.ip.cidr.CIDRValidator;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/*  Represents a range of IP addresses (for example 192.168.1.2-192.168.1.10), which is the network resources that will be scanned.
 *  Ranges can also be represented by CIDR notation (for example 192.168.1.0/24)
 * 
 */
public class TargetRange extends Target implements TargetSet {
	private final long startAddress;
	private final long endAddress;
	private final boolean useCidrNotation;
	/**
	 * Filled by getCidrNotation; stays null when useCidrNotation is false or when the range does
	 * not form exactly one block.
	 */
	private transient String cidrString = null;
	protected transient Set<Target> targets = null;

	public TargetRange(String startIp, String endIp, boolean useCidrNotation) {
		this(IPAddressValidator.get().ipv4ToLong(startIp), IPAddressValidator.get().ipv4ToLong(endIp), useCidrNotation);

		// The CIDR check runs after delegation because this(...) must come first; by this point
		// the bounds have already passed the long constructor's checks.
		if (useCidrNotation) {
			validateCidrNotation(startIp, endIp);
		}
	}

	public TargetRange(String startIp, String endIp) {
		this(IPAddressValidator.get().ipv4ToLong(startIp), IPAddressValidator.get().ipv4ToLong(endIp));
	}

	public TargetRange(long startAddress, long endAddress, boolean useCidrNotation) {
		// super(...) must be the first statement, so the Target address is derived from
		// startAddress before the bounds below are checked.
		super(IPAddressValidator.get().longToIpv4(startAddress));
		
		if(startAddress < 0) {
			throw new IllegalArgumentException("Start address can not be negative");
		}
		else if(endAddress < 0) {
			throw new IllegalArgumentException("End address can not be negative");
		}
		else if(endAddress < startAddress){
			throw new IllegalArgumentException("End address cannot be lower than the start address");
		}

		this.startAddress = startAddress;
		this.endAddress = endAddress;
		this.useCidrNotation = useCidrNotation;
	}
	
	public TargetRange(long startAddress, long endAddress) {
		this(startAddress, endAddress, false);
	}

	/**
	 * rangeToCidrList must return exactly one entry; an empty list or a list with more than one
	 * block throws IllegalArgumentException, and the message names the range.
	 */
	private static void validateCidrNotation(String startIp, String endIp) {
		List<String> cidrList = CIDRValidator.get().rangeToCidrList(startIp, endIp);

		if (cidrList.size() > 1) {
			throw new IllegalArgumentException(new StringBuilder().append(startIp).append("-").append(endIp)
					.append(" results in multiple CIDR notations: ").append(cidrList).toString());
		} else if (cidrList.isEmpty()) {
			throw new IllegalArgumentException(new StringBuilder().append(startIp).append("-").append(endIp)
					.append(" cannot be interpreted in CIDR notation").toString());
		}
	}

	public boolean isUseCidrNotation() {
		return useCidrNotation;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || this.getClass() != obj.getClass())
			return false;

		TargetRange other = (TargetRange) obj;

		// TargetRanges are equal if the start and end is the same, however the CIDR notation boolean is ignored
		if (startAddress == other.startAddress && endAddress == other.endAddress)
			return true;

		return false;
	}
	
	/**
	 * Uses the same two fields as equals and also ignores the CIDR flag, so ranges that are equal
	 * get equal hashes.
	 */
	@Override
	public int hashCode() {
		return Long.valueOf(startAddress).hashCode() + Long.valueOf(endAddress).hashCode();
	}

	@Override
	public String toString() {
		return new StringBuilder().append(this.getClass().getSimpleName()).append(":").append(toStringSimple())
				.toString();
	}

	public String toStringSimple() {
		return useCidrNotation ? getCidrNotation()
				: new StringBuilder().append(IPAddressValidator.get().longToIpv4(startAddress)).append("-").append(IPAddressValidator.get().longToIpv4(endAddress))
						.toString();
	}

	/**
	 * Builds the whole range at once, in ascending address order, in an insertion-ordered set; for
	 * example, a /16 range creates 65536 Targets. The cached set itself is returned, so every
	 * caller shares it.
	 */
	public Set<Target> getTargets() {
		if (targets == null) {
			targets = new LinkedHashSet<>();

			for (long address = startAddress; address <= endAddress; address++) {
				String addressStr = IPAddressValidator.get().longToIpv4(address);
				targets.add(new Target(addressStr));
			}
		}

		return targets;
	}
	
	/**
	 * Flattens each child's own recursive targets into a new HashSet, so the ascending order of
	 * getTargets is not kept.
	 */
	public Set<Target> getTargetsRecursive() {
		Set<Target> targets = new HashSet<>();
	
		getTargets().forEach(child-> targets.addAll(child.getTargetsRecursive()));
		
		return targets;
	}

	public long getNumTargetAddresses() {
		return 1 + endAddress - startAddress;
	}

	/**
	 * A target whose address does not parse as IPv4, so that ipv4ToLong throws
	 * IllegalArgumentException, counts as not included; both bounds are inclusive.
	 */
	public boolean includes(Target target) {
		long address;

		try {
			address = IPAddressValidator.get().ipv4ToLong(target.getAddress());
		} catch (IllegalArgumentException e) {
			// target is not an IPAddress
			return false;
		}

		if (address < startAddress || address > endAddress) {
			return false;
		}

		return true;
	}

	public Target getFirstTarget() {
		return new Target(IPAddressValidator.get().longToIpv4(startAddress));
	}

	public Target getLastTarget() {
		return new Target(IPAddressValidator.get().longToIpv4(endAddress));
	}

	public String getCidrNotation() {
		// The list is computed again on later calls only while cidrString is still null, that is,
		// when an earlier call did not find exactly one block.
		if (useCidrNotation && cidrString == null) {
			List<String> cidrList = CIDRValidator.get().rangeToCidrList(IPAddressValidator.get().longToIpv4(startAddress),
					IPAddressValidator.get().longToIpv4(endAddress));

			if (cidrList.size() == 1) {
				cidrString = cidrList.get(0);
			}
		}

		return cidrString;
	}

	public long getStartAddress() {
		return startAddress;
	}

	public long getEndAddress() {
		return endAddress;
	}
}

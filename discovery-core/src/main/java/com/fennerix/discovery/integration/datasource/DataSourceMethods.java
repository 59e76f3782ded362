package com.fennerix.discovery.integration.datasource;

import com.fennerix.discovery.Target;
import com.fennerix.discovery.TargetRange;
import com.fennerix.validation.ip.IPAddressValidator;

class DataSourceMethods {

	/**
	 * 
	 * Determines if the target is inside the container (Handles Target Ranges, etc)
	 * @param target the target to check
	 * @param container the target that should contain it
	 * @return true if the target's address range lies within the container's
	 */
	static boolean inside(Target target, Target container) {
		// A single address becomes a one-address range with start equal to end, so both cases
		// share the test below.
		long startAddress;
		long endAddress;
		if(target instanceof TargetRange) {
			startAddress = ((TargetRange)target).getStartAddress();
			endAddress = ((TargetRange)target).getEndAddress();
		} else {
			// An invalid single address returns false instead of throwing.
			if(!IPAddressValidator.get().isValidAddressIP(target.getAddress())) return false;
			startAddress = endAddress = IPAddressValidator.get().ipv4ToLong(target.getAddress());
		}
		
		long containerStartAddress;
		long containerEndAddress;
		if(container instanceof TargetRange) {
			containerStartAddress = ((TargetRange)container).getStartAddress();
			containerEndAddress = ((TargetRange)container).getEndAddress();
		} else {
			if(!IPAddressValidator.get().isValidAddressIP(container.getAddress())) return false;
			containerStartAddress = containerEndAddress = IPAddressValidator.get().ipv4ToLong(container.getAddress());
		}
		
		if(startAddress >= containerStartAddress && endAddress <= containerEndAddress) return true;
		return false;
	}
	
}

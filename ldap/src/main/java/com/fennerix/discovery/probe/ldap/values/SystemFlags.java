/*
 * Decodes a system-flags bitmask into the constants whose bits are all set. getFlags lists them in
 * declaration order, and getFlagsAsStrings names them.
 */
package com.fennerix.discovery.probe.ldap.values;

import java.util.ArrayList;
import java.util.List;

public class SystemFlags {

	public static enum Flag {
		NOT_REPLICATED(0x00000001),
		REPLICATED_GLOBALLY(0x000000002),
		CONSTRUCTED(0x000000004),
		CATEGORY_1_OBJECT(0x000000010),
		DELETED_IMMEDIATELY(0x02000000),
		CANNOT_BE_MOVED(0x04000000),
		CANNOT_BE_RENAMED(0x08000000),
		CAN_BE_MOVED_WITH_RESTRICTIONS(0x10000000),
		CAN_BE_MOVED(0x20000000),
		CAN_BE_RENAMED(0x40000000),
		/**
		 * The L suffix keeps this top bit positive as a long so the AND test can match it. For
		 * example, 0x8C000000 yields CANNOT_BE_MOVED, CANNOT_BE_RENAMED and CANNOT_BE_DELETED.
		 */
		CANNOT_BE_DELETED(0x80000000L);

		private long longVal;

		private Flag(long longVal) {
			this.longVal = longVal;
		}

		public long getLongVal() {
			return this.longVal;
		}
	}

	;

	private long value;
	
	public SystemFlags(long value) {
		this.value = value;
	}


	public List<String> getFlagsAsStrings() {
		List<String> result = new ArrayList<String>();
		List<Flag> flags = this.getFlags();
		for(Flag flag : flags) {
			result.add(flag.toString());
		}
		return result;
	}
	
	public List<Flag> getFlags() {
		List<Flag> result = new ArrayList<Flag>();
		long localVal = value;
		
		for(Flag current : Flag.values()) {
			if( (current.getLongVal() & localVal) == current.getLongVal()) {
				result.add(current);
			}
		}
		return result;
	}

}

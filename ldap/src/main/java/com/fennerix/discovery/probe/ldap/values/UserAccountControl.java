/*
 * Decodes an account-control bitmask. getFlags tests each single-bit constant against the stored
 * value in ascending bit order, and getFlagsAsStrings names the matches highest bit first. Bits
 * with no constant, such as 0x4 or 0x400, are ignored.
 */
package com.fennerix.discovery.probe.ldap.values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserAccountControl {

	public static enum Flag {
		SCRIPT(0x00000001),
		ACCOUNTDISABLE(0x00000002),
		HOMEDIR_REQUIRED(0x00000008),
		LOCKOUT(0x00000010),
		PASSWD_NOTREQD(0x00000020),
		PASSWD_CANT_CHANGE(0x00000040),
		ENCRYPTED_TEXT_PWD_ALLOWED(0x00000080),
		TEMP_DUPLICATE_ACCOUNT(0x00000100),
		NORMAL_ACCOUNT(0x00000200),
		INTERDOMAIN_TRUST_ACCOUNT(0x00000800),
		WORKSTATION_TRUST_ACCOUNT(0x00001000),
		SERVER_TRUST_ACCOUNT(0x00002000),
		DONT_EXPIRE_PASSWORD(0x00010000),
		MNS_LOGON_ACCOUNT(0x00020000),
		SMARTCARD_REQUIRED(0x00040000),
		TRUSTED_FOR_DELEGATION(0x00080000),
		NOT_DELEGATED(0x00100000),
		USE_DES_KEY_ONLY(0x00200000),
		DONT_REQ_PREAUTH(0x00400000),
		PASSWORD_EXPIRED(0x00800000),
		TRUSTED_TO_AUTH_FOR_DELEGATION(0x01000000);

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
	
	public UserAccountControl(long value) {
		this.value = value;
	}


	/**
	 * Reversing getFlags' order means 0x10202 gives DONT_EXPIRE_PASSWORD, NORMAL_ACCOUNT,
	 * ACCOUNTDISABLE rather than the ascending order getFlags returns.
	 */
	public List<String> getFlagsAsStrings() {
		List<String> result = new ArrayList<String>();
		List<Flag> flags = this.getFlags();
		for(Flag flag : flags) {
			result.add(flag.toString());
		}
		Collections.reverse(result);
		return result;
	}
	
	public List<Flag> getFlags() {
		List<Flag> result = new ArrayList<Flag>();
		long localVal = value;
		
		for(Flag current : Flag.values()) {
			// Each mask is one bit, so this is a plain bit test.
			if( (current.getLongVal() & localVal) == current.getLongVal()) {
				result.add(current);
			}
		}
		return result;
	}

}

/*
 * Picks one account-type constant for a numeric account-type value. Masks are tested from the last
 * declared constant back to the first, and the first whose bits are all present is returned.
 */
package com.fennerix.discovery.probe.ldap.values;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SamAccountType {

  public static enum Flag {
		SAM_DOMAIN_OBJECT(0x00000000),
		SAM_GROUP_OBJECT(0x10000000),
		SAM_NON_SECURITY_GROUP_OBJECT(0x10000001),
		SAM_ALIAS_OBJECT(0x20000000),
		SAM_NON_SECURITY_ALIAS_OBJECT(0x20000001),
		SAM_USER_OBJECT(0x30000000),
		SAM_NORMAL_USER_ACCOUNT(0x30000000),
		SAM_MACHINE_ACCOUNT(0x30000001),
		SAM_TRUST_ACCOUNT(0x30000002),
		SAM_APP_BASIC_GROUP(0x40000000),
		SAM_APP_QUERY_GROUP(0x40000001),
		SAM_ACCOUNT_TYPE_MAX(0x7fffffff);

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

  public SamAccountType(long value) {
    this.value = value;
  }

  /**
   * Returns the enum name of getFlag's result, or null when it has none.
   */
  public String getFlagsAsString() {
    Flag flag = this.getFlag();
    return flag != null ? flag.toString() : null;
  }

  /**
   * values() returns a new array on each call, so reversing its list view leaves the enum order
   * alone. Tracing 0x30000000: the max, app and trust/machine masks each need a bit the value
   * lacks. SAM_NORMAL_USER_ACCOUNT is then returned ahead of SAM_USER_OBJECT, which has the same
   * mask. SAM_DOMAIN_OBJECT, being zero, matches any value and is reached last.
   */
  public Flag getFlag() {
    long localVal = value;
    List<Flag> flags = Arrays.asList(Flag.values());
    Collections.reverse(flags);
    Iterator<Flag> iterator = flags.iterator();
    while (iterator.hasNext()) {
      Flag flag = iterator.next();
      if ((flag.getLongVal() & localVal) == flag.getLongVal()) {
        return flag;
      }
    }
    return null;
  }

}

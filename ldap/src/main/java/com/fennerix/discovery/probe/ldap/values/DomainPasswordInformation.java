/*
 * Decodes a numeric domain password-properties value into the named bits it contains. getFlags
 * tests each Flag mask against the stored value, and getFlagsAsStrings turns that result into
 * names in the opposite order.
 */
package com.fennerix.discovery.probe.ldap.values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DomainPasswordInformation {

  public static enum Flag {
    DOMAIN_PASSWORD_COMPLEX(0x00000001),
    DOMAIN_PASSWORD_NO_ANON_CHANGE(0x00000002),
    DOMAIN_PASSWORD_NO_CLEAR_CHANGE(0x00000004),
    DOMAIN_LOCKOUT_ADMINS(0x00000008),
    DOMAIN_PASSWORD_STORE_CLEARTEXT(0x00000010),
    DOMAIN_REFUSE_PASSWORD_CHANGE(0x00000020);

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

  public DomainPasswordInformation(long value) {
    this.value = value;
  }

  /**
   * Names come out highest bit first because getFlags lists matches in declaration order, which is
   * ascending. For 0x11 this yields DOMAIN_PASSWORD_STORE_CLEARTEXT then DOMAIN_PASSWORD_COMPLEX.
   */
  public List<String> getFlagsAsStrings() {
    List<String> result = new ArrayList<String>();
    List<Flag> flags = this.getFlags();
    for (Flag flag : flags) {
      result.add(flag.toString());
    }
    Collections.reverse(result);
    return result;
  }

  public List<Flag> getFlags() {
    List<Flag> result = new ArrayList<Flag>();
    long localVal = value;

    for (Flag current : Flag.values()) {
      // A flag counts only if every bit of its mask is set; bits with no matching constant are
      // ignored.
      if ((current.getLongVal() & localVal) == current.getLongVal()) {
        result.add(current);
      }
    }
    return result;
  }

}

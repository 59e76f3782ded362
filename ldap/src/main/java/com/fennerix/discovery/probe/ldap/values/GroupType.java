/*
 * Interprets a group-type bitmask. getFlags decodes the bits, and getScope, getType and
 * getHumanReadable pick labels from that list. For any value, getFlags puts exactly one of
 * SECURITY_GROUP or DISTRIBUTION_GROUP in the list.
 */
package com.fennerix.discovery.probe.ldap.values;

import java.util.ArrayList;
import java.util.List;

public class GroupType {

  public static enum Flag {
    DISTRIBUTION_GROUP( 0x00000000),
    SYSTEM_CREATED( 0x00000001),
    GLOBAL_SCOPE( 0x00000002),
    DOMAIN_SCOPE( 0x00000004),
    UNIVERSAL_SCOPE( 0x00000008),
    APP_BASIC( 0x00000010),
    APP_QUERY( 0x00000020),
    SECURITY_GROUP( 0x80000000L);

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

  public GroupType(long value) {
    this.value = value;
  }

  /**
   * When several scope bits are set, domain local wins over global, and global over universal;
   * with no scope bit the result is null.
   */
  public String getScope() {
    List<Flag> flags = this.getFlags();
    if(flags.contains(Flag.DOMAIN_SCOPE)) {
      return "Domain Local";
    } else if(flags.contains(Flag.GLOBAL_SCOPE)) {
      return "Global";
    } else if(flags.contains(Flag.UNIVERSAL_SCOPE)) {
      return "Universal";
    }
    return null;
  }

  public String getType() {
    List<Flag> flags = this.getFlags();
    if(flags.contains(Flag.SECURITY_GROUP)) {
      return "Security Group";
    } else if (flags.contains(Flag.DISTRIBUTION_GROUP)) {
      return "Distribution Group";
    }
    return null;
  }

  /**
   * Joins type and scope. For example, 0x80000002 gives "Security Group - Global", 0x2 gives
   * "Distribution Group - Global" and 0 gives "Distribution Group".
   */
  public String getHumanReadable() {
    String type = this.getType();
    String scope = this.getScope();
    String description = "";
    if(type != null) {
      description += type;
    }
    if(scope != null) {
      description += " - " + scope;
    }
    return description;
  }

  public List<String> getFlagsAsStrings() {
    List<String> result = new ArrayList<String>();
    List<Flag> flags = this.getFlags();
    for (Flag flag : flags) {
      result.add(flag.toString());
    }
    return result;
  }

  public List<Flag> getFlags() {
    List<Flag> result = new ArrayList<Flag>();
    long localVal = value;

    for (Flag current : Flag.values()) {
      // DISTRIBUTION_GROUP has mask zero, which would pass the AND test for every value, so it is
      // not tested directly.
      if(current == Flag.DISTRIBUTION_GROUP) {
        continue;
      }

      if ((current.getLongVal() & localVal) == current.getLongVal()) {
        result.add(current);
      } else {
        // A missing security bit is what marks a distribution group, so it is added here instead.
        // Because it is derived from the last constant, it always ends the list.
        if(current == Flag.SECURITY_GROUP) {
          result.add(Flag.DISTRIBUTION_GROUP);
        }
      }
    }
    return result;
  }

}

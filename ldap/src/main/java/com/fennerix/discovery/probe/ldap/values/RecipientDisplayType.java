/*
 * Maps a recipient display-type number to one named constant by exact equality rather than by
 * bits. The result is wrapped in a list so callers get the same list-of-flags shape as the bitmask
 * classes in this package.
 */
package com.fennerix.discovery.probe.ldap.values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecipientDisplayType {

  public static enum Flag {
    MailboxUser(0x00000000),
    DistributionGroup(0x00000001),
    PublicFolder( 0x00000002),
    DynamicDistributionGroup(0x00000003),
    Organization(0x00000004),
    PrivateDistributionList(0x00000005),
    RemoteMailUser(0x00000006),
    ConferenceRoomMailbox(0x00000007),
    EquipmentMailbox(0x00000008),

    ACLableMailboxUser(0x40000000),
    SecurityDistributionGroup(0x40000009),
    SyncedMailboxUser(0x80000006),
    SyncedUDGasUDG(0x80000101),
    SyncedUDGasContact(0x80000106),
    SyncedPublicFolder(0x80000206),
    SyncedDynamicDistributionGroup(0x80000306),
    SyncedRemoteMailUser(0x80000606),
    SyncedConferenceRoomMailbox(0x80000706),
    SyncedEquipmentMailbox(0x80000806),
    SyncedUSGasUDG(0x80000901),
    SyncedUSGasContact(0x80000906),
    ACLableSyncedMailboxUser(0xC0000006),
    ACLableSyncedRemoteMailUser(0xC0000606),
    ACLableSyncedUSGasContact(0xC0000906),
    SyncedUSGasUSG(0xC0000909);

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

  public RecipientDisplayType(long value) {
    this.value = value;
  }

  /**
   * Holds at most one name, because getFlags returns at most one constant.
   */
  public List<String> getFlagsAsStrings() {
    List<String> result = new ArrayList<String>();
    List<Flag> flags = this.getFlags();
    for (Flag flag : flags) {
      result.add(flag.toString());
    }
    return result;
  }

  /**
   * Returns the first constant in declaration order whose value equals the stored one, as a
   * fixed-size one-element list, or an empty list if none match. For example, 3 gives
   * [DynamicDistributionGroup], while 9 gives an empty list because no constant equals 9
   * (SecurityDistributionGroup is 0x40000009).
   */
  public List<Flag> getFlags() {
    long localVal = value;

    for (Flag current : Flag.values()) {
      if (current.getLongVal() == localVal) {
        return Arrays.asList(current);
      }
    }
    return new ArrayList<Flag>();
  }

}

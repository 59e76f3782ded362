/*
 * Decodes a remote-recipient-type bitmask. getFlags keeps each constant whose mask bits are all
 * set in the stored value, in declaration order, and getFlagsAsStrings maps those to their names.
 */
package com.fennerix.discovery.probe.ldap.values;

import java.util.ArrayList;
import java.util.List;

public class RemoteRecipientType {

    public static enum Flag {
            ProvisionMailbox                (0x00000001),
            ProvisionArchive                (0x00000002),
            Migrated                        (0x00000004),
            DeprovisionMailbox              (0x00000008),
            DeprovisionArchive              (0x00000010),
            RoomMailbox                     (0x00000020),
            EquipmentMailbox                (0x00000040),
            /**
             * This mask is the bits of RoomMailbox and EquipmentMailbox together. A value of 0x60
             * therefore yields RoomMailbox, EquipmentMailbox and SharedMailbox, while 0x20 alone
             * yields only RoomMailbox.
             */
            SharedMailbox                   (0x00000060),
            TeamMailbox                     (0x00000080);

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

    public RemoteRecipientType(long value) {
        this.value = value;
    }

    public List<String> getFlagsAsStrings() {
        List<String> result = new ArrayList<String>();
        List<Flag> flags = this.getFlags();
        for (Flag flag : flags) {
            result.add(flag.toString());
        }
        return result;
    }

    /**
     * Zero matches nothing, since no mask is zero.
     */
    public List<Flag> getFlags() {
        List<Flag> result = new ArrayList<Flag>();
        long localVal = value;

        for (Flag current : Flag.values()) {
            if ((current.getLongVal() & localVal) == current.getLongVal()) {
                result.add(current);
            }
        }
        return result;
    }

}

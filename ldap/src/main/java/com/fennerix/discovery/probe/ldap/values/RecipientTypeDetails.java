/*
 * Decodes a recipient-type-details bitmask that reaches beyond 32 bits into the constants whose
 * bits are all present. The value is kept as a long, and getFlags scans every constant in
 * declaration order, which is ascending bit order, so getFlagsAsStrings returns names lowest bit
 * first. Bits without a constant, such as the gaps noted between entries, are silently dropped.
 */
package com.fennerix.discovery.probe.ldap.values;

import java.util.ArrayList;
import java.util.List;

public class RecipientTypeDetails {

    /**
     * Each constant is a single bit, so a value can match any combination of them and no constant
     * is implied by another.
     */
    public static enum Flag {
        UserMailbox                         (0x00000001),
        LinkedMailbox                       (0x00000002),
        SharedMailbox                       (0x00000004),
        LegacyMailbox                       (0x00000008),
        RoomMailbox                         (0x00000010),
        EquipmentMailbox                    (0x00000020),
        MailContact                         (0x00000040),
        MailUser                            (0x00000080),
        MailEnabledUniversalDistributionGroup (0x00000100),
        MailEnabledNonUniversalDistributionGroup (0x00000200),
        MailEnabledUniversalSecurityGroup   (0x00000400),
        DynamicDistributionGroup (0x00000800),
        PublicFolder                        (0x00001000),
        SystemAttendantMailbox              (0x00002000),
        SystemMailbox                       (0x00004000),
        CrossForestMailContact              (0x00008000),
        User                                (0x00010000),
        Contact                             (0x00020000),
        UniversalDistributionGroup          (0x00040000),
        UniversalSecurityGroup              (0x00080000),
        NonUniversalGroup                   (0x00100000),
        DisabledUser                        (0x00200000),
        MicrosoftExchange                   (0x00400000),
        ArbitrationMailbox                  (0x00800000),
        MailboxPlan                         (0x01000000),
        LinkedUser                          (0x02000000),
        //  0x04000000 not used  */
        //  0x08000000 not used  */
        RoomList                            (0x10000000),
        DiscoveryMailbox                    (0x20000000),
        RoleGroup                           (0x40000000),
        /**
         * Masks of 0x80000000 and above carry the L suffix. Without it, 0x80000000 would be a
         * negative int and widen to a long with all upper bits set, which the AND test in getFlags
         * could not match for ordinary positive values.
         */
        RemoteMailbox                       (0x80000000L),
        //  0x100000000 not used  */
        RemoteRoomMailbox                   (0x200000000L),
        RemoteEquipmentMailbox              (0x400000000L),
        RemoteSharedMailbox                 (0x800000000L),
        //0x1000000000 not used  */
        TeamMailBox                         (0x2000000000L),
        //0x4000000000 not used  */
        HealthMailBox                       (0x8000000000L);

        private long longVal;

        private Flag(long longVal) {
            this.longVal = longVal;
        }

        public long getLongVal() {
            return this.longVal;
        }
    }

    ;

    /**
     * Raw attribute value, held as a long so bits up to 0x8000000000 fit.
     */
    private long value;

    public RecipientTypeDetails(long value) {
        this.value = value;
    }

    /**
     * Keeps the order getFlags produces and uses each constant's enum name.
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
     * For example, 0x10001 yields [UserMailbox, User], and 0 yields an empty list because no
     * constant has mask zero.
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

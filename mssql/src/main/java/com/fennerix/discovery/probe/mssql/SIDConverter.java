/*
 * Converts a binary Windows security identifier into its text form "S-1-authority-sub1-sub2-...".
 * It returns null for null input, for a first byte other than 1, or for bytes too short for the
 * declared layout.
 */
package com.fennerix.discovery.probe.mssql;

public class SIDConverter
{
    public static String hexSIDtoStringSID(byte[] sidBytes)
    {
        try
        {
            if(sidBytes == null) return null;

            // Byte 0 is the revision, and only revision 1 is accepted, which is why the prefix is
            // fixed as "S-1-".
            if(sidBytes[0] != 0x1) return null;

            StringBuilder strSid = new StringBuilder();
            strSid.append("S-1-");

            // next byte is the count of sub-authorities
            int countSubAuths = sidBytes[1] & 0xFF;

            // get the authority
            long authority = 0;
            int byteOffset = 2;
            // 6 bytes (48 bits) to process
            int authorityLen = 6;
            for(int i = 0; i < authorityLen; i++)
            {
                // The 48-bit authority at bytes 2 to 7 is big-endian. The 0xFF mask stops sign
                // extension, so byte 0x80 adds 128, not a negative value.
                authority |= ((long)(sidBytes[byteOffset + i]) & 0xFF) << (8 * (authorityLen - 1 - i));
            }

            // add the authority to our sid
            if(authority < Math.pow(2, 32))
            {
                // Authorities below 2^32 print in decimal, e.g. bytes 00 00 00 00 00 05 give "5";
                // larger ones print as uppercase hex with a "0x" prefix.
                strSid.append(Long.toString(authority));
            }
            else
            {
                strSid.append("0x").append(Long.toHexString(authority).toUpperCase());
            }

            // iterate all the sub-authorities
            byteOffset = 8;
            int subAuthLen = 4;
            for(int c = 0; c < countSubAuths; c++)
            {
                long subAuthority = 0;
                for(int i = 0; i < subAuthLen; i++)
                {
                    long temp = ((long)(sidBytes[byteOffset + i]) & 0xFF);
                    // Each sub-authority is four little-endian bytes, starting at byte 8: bytes 15
                    // 00 00 00 give 21.
                    subAuthority |= temp << (8 * i);
                }
                strSid.append("-").append(subAuthority);
                byteOffset += subAuthLen;
            }

            return strSid.toString();
        }
        catch(Exception e)
        {
            // Truncated input throws an index exception inside the loops and ends here as null.
            return null;
        }
    }
}

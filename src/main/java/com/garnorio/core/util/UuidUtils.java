package com.garnorio.core.util;

import java.util.UUID;

public final class UuidUtils {

    private UuidUtils() {}

    /**
     * Parses a UUID from its 36 character string form, reading the characters one by one
     * instead of splitting the input into substrings.
     *
     * @param str The string representation of a UUID
     * @return The UUID instance matching the string, or null if the string is null
     * @throws IllegalArgumentException in case the string has the wrong length or number of dashes
     * @throws NumberFormatException in case the string contains illegal characters
     */
    public static UUID fromString(String str) {
        if (str == null) {
            return null;
        }
        // The length check and the loop bound keep the fixed-position loop within the string.
        if (str.length() != 36) {
            throw new IllegalArgumentException("Invalid UUID string: " + str);
        }

        long msb = 0L;
        long lsb = 0L;
        int dashCount = 0;
        int index = 0;

        while (index < 35) {
            // Two hex digits are read per step; 16 bytes fill msb from the first 8 and lsb from
            // the last 8.
            int hi = Character.digit(str.charAt(index++), 16);
            int lo = Character.digit(str.charAt(index++), 16);
            if ((hi < 0) || (lo < 0)) {
                throw new NumberFormatException("Invalid UUID string: " + str);
            }
            // Index 19 is just past the fourth group, after 8 bytes and three dashes, so the first
            // 8 bytes go to msb.
            if (index < 19) {
                msb = (msb << 4 | hi) << 4 | lo;
            } else {
                lsb = (lsb << 4 | hi) << 4 | lo;
            }

            // Dashes are accepted after any byte; only the total of 4 is checked, so misplaced
            // dashes can still parse when the length still fits.
            if ((index < 36) && (str.charAt(index) == '-')) {
                ++index;
                ++dashCount;
            }
        }

        // 32 hex digits plus exactly 4 dashes makes 36 characters.
        if (dashCount != 4) {
            throw new IllegalArgumentException("Invalid UUID string: " + str);
        }

        return new UUID(msb, lsb);
    }
}

package com.telnovia.blackduck.common.api;

import java.util.Comparator;

/**
 * Compare two Strings, taking into account leading zeros. If two numbers have the same value and different number of
 * leading zeros, then the version with fewer zeros is sorted first. If the only difference between two strings is case,
 * then upper case is sorted before lower case (consistent with the C-locale).
 */
public class NaturalOrderComparator implements Comparator<String> {
    /**
     * Shared instances; the comparator keeps no state besides the case flag.
     */
    public static final Comparator<String> CASE_INSENSITIVE_ORDER = new NaturalOrderComparator(true);
    public static final Comparator<String> CASE_SENSITIVE_ORDER = new NaturalOrderComparator(false);

    protected final boolean ignoreCase;

    protected static char charAt(final String s, final int i) {
        // Returns 0 past the end of the string. That char is the end marker, so a shorter string
        // compares as if padded with NUL.
        return i >= s.length() ? (char) 0 : s.charAt(i);
    }

    /**
     * Constructs a new comparator.
     *
     * @param ignoreCase indicates whether this comparator should be case-insensitive or not
     */
    protected NaturalOrderComparator(final boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    @Override
    public int compare(final String s1, final String s2) {
        // There is no null check; a null argument throws NullPointerException in charAt.
        String nonNullS1 = s1;
        String nonNullS2 = s2;
        int thisMarker = 0;
        int thatMarker = 0;
        // Holds the first tie-break found (leading zeros or case). It is returned only if the
        // strings are otherwise equal.
        int otherResult = 0;

        while (true) {
            char thisChar = charAt(nonNullS1, thisMarker);
            char thatChar = charAt(nonNullS2, thatMarker);

            // If both chars are numerical characters, we need to check the whole number value
            if (isDigit(thisChar) && isDigit(thatChar)) {
                // Skip and count leading zeros
                int thisZeroCount = 0;
                int thatZeroCount = 0;
                // Leading zeros are skipped so numbers compare by value: "007" and "7" tie here.
                while (thisChar == '0') {
                    thisZeroCount++;
                    thisMarker++;
                    thisChar = charAt(nonNullS1, thisMarker);
                }

                while (thatChar == '0') {
                    thatZeroCount++;
                    thatMarker++;
                    thatChar = charAt(nonNullS2, thatMarker);
                }

                // Winner will be defined as soon as one character is larger than the other
                int thisDigitCount = 0;
                // A longer digit run always wins. Otherwise the first differing digit decides. For
                // "123" vs "99", '1' < '9' is recorded, but "123" still has digits when "99" ends,
                // so it returns 1.
                while (isDigit(thisChar)) {
                    if (!isDigit(thatChar)) {
                        // This digit marker is larger as there are no more digits on the other string
                        return 1;
                    }

                    if (thisDigitCount == 0) {
                        thisDigitCount = compareDigits(thisChar, thatChar);
                    }
                    thisMarker++;
                    thisChar = charAt(nonNullS1, thisMarker);
                    thatMarker++;
                    thatChar = charAt(nonNullS2, thatMarker);
                }

                // Both numbers end; if equal, compare number of leading zeros
                if (!isDigit(thatChar)) {
                    if (thisDigitCount != 0) {
                        return thisDigitCount;
                    } else if (otherResult == 0) {
                        // Fewer leading zeros sorts first: "07" vs "007" gives 1 - 2 = -1.
                        otherResult = thisZeroCount - thatZeroCount;
                    }
                } else {
                    // That string has more digits, so it's larger
                    return -1;
                }
            }

            // Ignore case?
            if (thisChar != thatChar) {
                if (!ignoreCase) {
                    // Raw char difference, so 'A'..'Z' sort before 'a'..'z'.
                    return thisChar - thatChar;
                } else {
                    final char upperCaseThisChar = Character.toUpperCase(thisChar);
                    final char upperCaseThatChar = Character.toUpperCase(thatChar);
                    if (otherResult == 0) {
                        // Case tie-break: a lowercase char against an uppercase one gives 1, the
                        // reverse gives -1, and two non-uppercase chars give their raw difference.
                        otherResult = thisChar != upperCaseThisChar ?
                                (thatChar != upperCaseThatChar ?
                                        thisChar - thatChar :
                                        1) :
                                (-1);
                    }
                    thisChar = upperCaseThisChar;
                    thatChar = upperCaseThatChar;
                    if (thisChar != thatChar) {
                        // Compares the lowercase forms too, for characters whose uppercase forms
                        // differ but whose lowercase forms match.
                        thisChar = Character.toLowerCase(thisChar);
                        thatChar = Character.toLowerCase(thatChar);
                        if (thisChar != thatChar) {
                            return thisChar - thatChar;
                        }
                    }
                }
            } else if (thisChar == 0) {
                // Finished scanning both strings without any differences, so return the other result we found so far
                return otherResult;
            }

            // Move to next characters
            thisMarker++;
            thatMarker++;
        }
    }

    protected boolean isDigit(final char ch) {
        // Only ASCII '0'..'9' count as digits; other Unicode digits compare as plain characters.
        return (ch >= 48 && ch <= 57);
    }

    /**
     * Compare two digits at the same position of the numbers from the first and the second string.
     */
    protected int compareDigits(final char digit1, final char digit2) {
        return digit1 - digit2;
    }
}

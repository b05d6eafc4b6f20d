/*
 * Static helper shared by the blank-check validators: a value passes when it is non-null and still
 * has a non-blank character after trimming.
 */
package com.garnorio.core.validation.constraint;

import com.google.common.base.CharMatcher;

import org.apache.commons.lang3.StringUtils;

public final class NotNullOrBlankChecker {
    private NotNullOrBlankChecker() {
    }

    public static boolean isValid(String value) {
        String trimmedValue = value;
        if (value != null) {
            // Trims by Guava's whitespace rules before the StringUtils test; a null value is
            // passed through unchanged and fails.
            trimmedValue = CharMatcher.whitespace().trimFrom(trimmedValue);
        }
        boolean isValid = StringUtils.isNotBlank(trimmedValue);
        return isValid;
    }
}

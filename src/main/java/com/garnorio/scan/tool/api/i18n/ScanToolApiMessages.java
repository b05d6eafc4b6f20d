/*
 * Holds one brace-wrapped message key for a generic scanner problem; the class has no instances.
 */
package com.garnorio.scan.tool.api.i18n;

public final class ScanToolApiMessages {
    public static final String PROBLEM_GENERIC_ERROR_CODE = "{scan.scanner.problem.generic_error}";

    private ScanToolApiMessages() {
    }
}

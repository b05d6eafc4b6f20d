package com.garnorio.scan.api;

import java.util.Objects;

/**
 * Kinds of scan. The trailing comments state what each kind's results contain.
 */
public enum ScanType {
    BDIO,
    FS, // filesystem scan
    SNIPPET, // snippet scan
    BINARY, // binary scan
    STRING_SEARCH, // the scan contains only license matches (not component matches)
    VULN_IMPACT // the scan contains only vulnerability impacts (not component matches)
    ;

    /**
     * True unless the type carries only license or only vulnerability results. Throws
     * NullPointerException on null rather than returning a default.
     */
    public static boolean isComponentBased(ScanType scanType) {
        Objects.requireNonNull(scanType);
        return !(VULN_IMPACT.equals(scanType) || STRING_SEARCH.equals(scanType));
    }
}

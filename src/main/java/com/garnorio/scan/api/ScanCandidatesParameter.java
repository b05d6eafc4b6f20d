/*
 * Defines two constants, UNMATCHED and ALL, with no fields or behaviour of their own.
 */
package com.garnorio.scan.api;

public enum ScanCandidatesParameter {
    UNMATCHED,
    ALL
}

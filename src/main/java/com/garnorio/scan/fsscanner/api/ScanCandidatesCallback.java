/*
 * Supplies a path filter for scan candidates and a maximum snippet file size.
 */
package com.garnorio.scan.fsscanner.api;

import java.util.function.Predicate;

public interface ScanCandidatesCallback {
    Predicate<String> getScanCandidatesPredicate();
    Integer getMaxSnippetFileSize();
}

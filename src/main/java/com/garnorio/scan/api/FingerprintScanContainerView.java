/*
 * Carries a fingerprint scan result read by Jackson: two scan flags, the scanned node list, one
 * problem and a list of problems. Missing or null flags become false, and a null problem list
 * becomes an empty list. The node list is stored as given and may be null, so getFileCount checks
 * for null before counting. The first flag is read from the JSON key
 * "snippetScanMatchingAllSource", which differs from the field name.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;

public class FingerprintScanContainerView {

    private ScanProblem scanProblem;

    private List<ScanProblem> scanProblemList;

    private final boolean snippetMatchingAllSource;

    private final boolean fullSnippetScan;

    private final List<FingerprintScanNodeView> fingerprintScanNodeList;

    @JsonCreator
    public FingerprintScanContainerView(@JsonProperty("snippetScanMatchingAllSource") Boolean snippetMatchingAllSource,
            @JsonProperty("fullSnippetScan") Boolean fullSnippetScan,
            @JsonProperty("fingerprintScanNodeList") List<FingerprintScanNodeView> fingerprintScanNodeList,
            @JsonProperty("scanProblem") ScanProblem scanProblem,
            @JsonProperty("scanProblemList") List<ScanProblem> scanProblemList) {
        // BooleanUtils.toBoolean maps both null and Boolean.FALSE to false, so an absent JSON key
        // behaves like an explicit false.
        this.snippetMatchingAllSource = BooleanUtils.toBoolean(snippetMatchingAllSource);
        this.fullSnippetScan = BooleanUtils.toBoolean(fullSnippetScan);
        this.fingerprintScanNodeList = fingerprintScanNodeList;
        this.scanProblem = scanProblem;
        setScanProblemList(scanProblemList);
    }

    public boolean isSnippetMatchingAllSource() {
        return snippetMatchingAllSource;
    }

    public boolean isFullSnippetScan() {
        return fullSnippetScan;
    }

    public List<FingerprintScanNodeView> getFingerprintScanNodeList() {
        return fingerprintScanNodeList;
    }

    /**
     * The derived count is kept out of JSON output. It returns 0 for a null list, otherwise the
     * list size; for example, three nodes give 3.
     */
    @JsonIgnore
    public long getFileCount() {
        return fingerprintScanNodeList == null ? 0 : fingerprintScanNodeList.size();
    }

    public ScanProblem getScanProblem() {
        return scanProblem;
    }

    public List<ScanProblem> getScanProblemList() {
        return scanProblemList;
    }

    @Override
    public String toString() {
        // Calls scanProblemList.size() directly, which works because the constructor never leaves
        // that list null. It prints sizes, not list contents.
        return MoreObjects.toStringHelper(this).add("snippetMatchingAllSource", snippetMatchingAllSource).add("fullSnippetScan", fullSnippetScan)
                .add("scanProblem", scanProblem)
                .add("scanProblemList.size()", scanProblemList.size()).add("fingerprintScanNodeList.size()", getFileCount())
                .toString();
    }

    /**
     * Called only from the constructor; it turns a null list into Collections.emptyList() and
     * stores any other list as given.
     */
    private void setScanProblemList(List<ScanProblem> scanProblemList) {
        if (scanProblemList == null) {
            this.scanProblemList = Collections.emptyList();
        } else {
            this.scanProblemList = scanProblemList;
        }
    }
}

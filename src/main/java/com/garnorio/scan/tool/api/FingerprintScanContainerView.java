/*
 * Holds a fingerprint scan result read from JSON: two snippet flags, the list of fingerprinted
 * nodes, and a single problem plus a list of problems. The creator turns null flags into false and
 * a null problem list into an empty one, but keeps the node list as given, so it may be null.
 * getFileCount and toString rely on these rules and report sizes rather than contents.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FingerprintScanContainerView {

    private ScanProblem scanProblem;
    private List<ScanProblem> scanProblemList;
    private final boolean snippetMatchingAllSource;
    private final boolean fullSnippetScan;
    private final List<FingerprintScanNodeView> fingerprintScanNodeList;

    /**
     * The JSON key snippetScanMatchingAllSource feeds the snippetMatchingAllSource field;
     * BooleanUtils.toBoolean turns a null or absent flag into false.
     */
    @JsonCreator
    public FingerprintScanContainerView(@JsonProperty("snippetScanMatchingAllSource") Boolean snippetMatchingAllSource, @JsonProperty("fullSnippetScan") Boolean fullSnippetScan,
            @JsonProperty("fingerprintScanNodeList") List<FingerprintScanNodeView> fingerprintScanNodeList,
            @JsonProperty("scanProblem") ScanProblem scanProblem,
            @JsonProperty("scanProblemList") List<ScanProblem> scanProblemList) {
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
     * Counts the nodes in the stored list and gives 0 when it is null; for example, three nodes
     * give 3. Marked ignored so the count is not written as a JSON property.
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

    /**
     * Prints list sizes instead of elements to keep the output short. scanProblemList.size() never
     * meets a null list, because setScanProblemList replaces null with an empty list.
     */
    @Override
    public String toString() {
        //@formatter:off
        return MoreObjects.toStringHelper(this)
                .add("snippetMatchingAllSource", snippetMatchingAllSource)
                .add("fullSnippetScan", fullSnippetScan)
                .add("scanProblem", scanProblem)
                .add("scanProblemList.size()", scanProblemList.size())
                .add("fingerprintScanNodeList.size()", getFileCount())
                .toString();
        //@formatter:on
    }

    /**
     * Replaces a null list with an immutable empty list, so callers can iterate without null
     * checks but cannot add to the list in that case.
     */
    private void setScanProblemList(List<ScanProblem> scanProblemList) {

        if (scanProblemList == null) {
            this.scanProblemList = Collections.emptyList();
        } else {
            this.scanProblemList = scanProblemList;
        }
    }

}

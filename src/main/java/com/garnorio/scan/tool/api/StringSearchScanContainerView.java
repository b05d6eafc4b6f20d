/*
 * Holds one string-search scan result for JSON binding: a required list of per-file nodes, plus an
 * optional single problem and an optional problem list. The getters return all three unchanged.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class StringSearchScanContainerView {
    private final ScanProblem scanProblem;

    private final List<ScanProblem> scanProblemList;

    private final List<StringSearchScanNodeView> nodes;

    @JsonCreator
    public StringSearchScanContainerView(@JsonProperty("nodes") final List<StringSearchScanNodeView> nodes, @JsonProperty("scanProblem") final ScanProblem scanProblem,
            @JsonProperty("scanProblemList") final List<ScanProblem> scanProblemList) {
        // Only nodes is checked, so a payload without it fails here, while both problem fields may
        // stay null.
        this.nodes = Objects.requireNonNull(nodes, "Nodes must not be null");
        this.scanProblem = scanProblem;
        this.scanProblemList = scanProblemList;
    }

    public ScanProblem getScanProblem() {
        return scanProblem;
    }

    public List<ScanProblem> getScanProblemList() {
        return scanProblemList;
    }

    public List<StringSearchScanNodeView> getNodes() {
        return nodes;
    }

    /**
     * Counts the nodes each time it is called, so a list of two nodes gives 2; the count is never
     * stored.
     */
    public long getFileCount() {
        return nodes.size();
    }
}

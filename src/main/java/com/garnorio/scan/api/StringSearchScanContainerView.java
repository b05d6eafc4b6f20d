package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * This class concretely represents the JSON format in which search results are returned: the scanned nodes, each of
 * type StringSearchScanNodeView, together with any problems reported for the scan.
 */
public class StringSearchScanContainerView {

    /**
     * Both the single problem and the problem list may be null. Only nodes is checked.
     */
    private final ScanProblem scanProblem;
    private final List<ScanProblem> scanProblemList;

    private final List<StringSearchScanNodeView> nodes;

    @JsonCreator
    public StringSearchScanContainerView(@JsonProperty("nodes") final List<StringSearchScanNodeView> nodes, @JsonProperty("scanProblem") final ScanProblem scanProblem, @JsonProperty("scanProblemList") final List<ScanProblem> scanProblemList) {
        // Fails at construction, including during JSON binding, when nodes is missing.
        this.nodes = Objects.requireNonNull(nodes, "Nodes must not be null");
        this.scanProblem = scanProblem;
        this.scanProblemList = scanProblemList;
    }

    public ScanProblem getScanProblem() {
        return scanProblem;
    }

    public List<ScanProblem> getScanProblemList(){
        return scanProblemList;
    }

    public List<StringSearchScanNodeView> getNodes() {
        return nodes;
    }

    /**
     * One node per file. An empty node list gives 0.
     */
    public long getFileCount() {
        return nodes.size();
    }
}

/*
 * Links a Problem and a ScanError to an optional scan node. The constructors chain down to the
 * four-argument Jackson constructor: the single-argument form sets no node id and childProblem
 * false, the three-argument form uses a default error code, and the string form wraps its code
 * with ScanError.scanError.
 */
package com.garnorio.scan.scanner.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

public class ScanProblem {

    /**
     * Null when the problem is not tied to a node, as with the single-argument constructor.
     */
    private Long scanNodeId;

    private Problem problem;

    private boolean childProblem;

    private ScanError scanError;

    public ScanProblem(Problem problem) {
        this(null, problem, false);

    }

    public ScanProblem(Long scanNodeId, Problem problem, boolean childProblem) {
        // Falls back to the generic error key, which gets an empty argument list.
        this(scanNodeId, problem, childProblem, "{scan.scanner.problem.generic_error}");
    }

    public ScanProblem(Long scanNodeId, Problem problem, boolean childProblem, String scanErrorCode) {
        this(scanNodeId, problem, childProblem, ScanError.scanError(scanErrorCode));
    }

    public ScanProblem(@JsonProperty("scanNodeId") Long scanNodeId, @JsonProperty("problem") Problem problem, @JsonProperty("childProblem") boolean childProblem,
            @JsonProperty("scanError") ScanError scanError) {
        this.scanNodeId = scanNodeId;
        this.problem = problem;
        this.childProblem = childProblem;
        this.scanError = scanError;
    }

    public boolean isChildProblem() {
        return childProblem;
    }

    public Long getScanNodeId() {
        return scanNodeId;
    }

    public Problem getProblem() {
        return problem;
    }

    public ScanError getScanError() {
        return scanError;
    }

    @Override
    public String toString() {
        // Null fields such as scanNodeId or scanError are omitted, while childProblem always
        // appears.
        return Objects.toStringHelper(this).omitNullValues().add("scanNodeId", scanNodeId).add("childProblem", childProblem).add("scanError", scanError).add("problem", problem).toString();
    }

}

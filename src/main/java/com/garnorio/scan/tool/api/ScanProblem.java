/*
 * Holds one problem found during a scan: the Problem, the id of the scan node it concerns, whether
 * it is a child's problem, and a ScanError whose code is used to look up a localized message. The
 * shorter constructors chain down to the four-argument one, so a bare Problem ends up with a null
 * node id, childProblem false and the generic error code.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class ScanProblem {

    private Long scanNodeId;

    private Problem problem;

    private boolean childProblem;

    private ScanError scanError;

    public ScanProblem(Problem problem) {
        this(null, problem, false);
    }

    public ScanProblem(Long scanNodeId, Problem problem, boolean childProblem) {
        this(scanNodeId, problem, childProblem, "{scan.scanner.problem.generic_error}");
    }

    public ScanProblem(Long scanNodeId, Problem problem, boolean childProblem, String errorCode) {
        // Wrapped by ScanError.scanError, so the error has this code and an empty argument list.
        this(scanNodeId, problem, childProblem, ScanError.scanError(errorCode));
    }

    public ScanProblem(
            @JsonProperty("scanNodeId") Long scanNodeId,
            @JsonProperty("problem") Problem problem,
            @JsonProperty("childProblem") boolean childProblem,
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
        // Null fields are left out of the text; childProblem, being a primitive, always appears.
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("scanNodeId", scanNodeId)
                .add("childProblem", childProblem)
                .add("scanError", scanError)
                .add("problem", problem)
                .toString();
    }
}

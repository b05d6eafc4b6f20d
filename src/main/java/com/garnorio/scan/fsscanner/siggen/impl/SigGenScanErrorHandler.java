/*
 * Each failure passed to addScanProblem is converted by ProblemUtil into a tool Problem, wrapped
 * as a ScanProblem, appended, and then traced to the log.
 */
package com.garnorio.scan.fsscanner.siggen.impl;

import com.garnorio.scan.fsscanner.util.ProblemUtil;
import com.garnorio.scan.tool.api.Problem;
import com.garnorio.scan.tool.api.ScanProblem;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gathers scan failures into a list in the order they occur.
 */
public class SigGenScanErrorHandler {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final List<ScanProblem> scanProblemList;

    public SigGenScanErrorHandler() {
        this.scanProblemList = new LinkedList<>();
    }

    public void addScanProblem(Throwable failure) {
        Problem problem = ProblemUtil.createToolProblem(failure);
        scanProblemList.add(new ScanProblem(problem));
        logger.trace("visit failure, problem {}", problem);
    }

    /**
     * @return the scanProblemList
     */
    public List<ScanProblem> getScanProblemList() {
        // The live list is returned, so callers see later additions and any change they make
        // alters the handler's own state.
        return scanProblemList;
    }

}

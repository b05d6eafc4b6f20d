/*
 * Reports a failure either with its scan context or on its own, and returns a message string to
 * the caller.
 */
package com.garnorio.scan.cli.api;

import com.garnorio.scan.tool.api.ScanState;
import com.garnorio.scan.tool.api.ScanType;
import com.garnorio.scan.tool.api.TransitionReason;
import com.garnorio.scan.tool.api.exception.Failure;

import java.util.UUID;

public interface IScanFailureReporter {

    String reportFailure(final UUID scanId, final ScanState status, final ScanType scanType, final TransitionReason transitionReason, final Failure failure);

    String reportFailure(final Failure failure);

}

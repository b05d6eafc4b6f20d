/*
 * Turns a Failure into one SLF4J error line and returns its user message; the scan-aware variant
 * first sends a ScanStatus carrying that message and the error code to the scanner client. Both
 * methods build the log pattern and its argument list side by side, appending one "  {}" slot for
 * each optional part that is present, so placeholders and arguments stay in step. The only shared
 * state is the logger and the client, and the client may be null.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.scan.cli.api.IScanFailureReporter;
import com.garnorio.scan.tool.api.ScanState;
import com.garnorio.scan.tool.api.ScanStatus;
import com.garnorio.scan.tool.api.ScanType;
import com.garnorio.scan.tool.api.TransitionReason;
import com.garnorio.scan.tool.api.client.IScannerClient;
import com.garnorio.scan.tool.api.exception.Failure;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanClientFailureReporter implements IScanFailureReporter {
    private static final Logger logger = LoggerFactory.getLogger(ScanClientFailureReporter.class);

    /**
     * May be null; status updates are then skipped and only the logging happens.
     */
    private final IScannerClient scannerApi;

    public ScanClientFailureReporter(@Nullable IScannerClient scannerApi) {
        this.scannerApi = scannerApi;
    }

    @Override
    public String reportFailure(final UUID scanId, final ScanState state, final ScanType scanType, final TransitionReason transitionReason, final Failure failure) {

        String message = failure.getUserMessage();
        // Checked on the root logger, not on this class's logger; when it is off, the failure
        // cause is left out of the scan-aware log line.
        final boolean debug = org.slf4j.LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME).isDebugEnabled();
        String logMessageFormat = "Scan {} failed - [{} {} | ScanState: {} | ScanType: {} | TransitionReason: {} | Service: {} | {}]";
        // Callers must pass an error state; the check runs before any status update or logging, so
        // a rejected call has no side effects.
        if (!state.isError()) {
            throw new IllegalArgumentException("Cannot fail scan for a non error status.");
        }

        final List<Object> arguments = new ArrayList<>();

        final ScanStatus scanStatus = new ScanStatus(scanId, state, transitionReason);
        scanStatus.setStatusMessage(failure.getUserMessage());
        scanStatus.setErrorCode(failure.getErrorCode());
        // The status is sent only when there is a scan id to address and a client to send through;
        // otherwise the failure is still logged.
        if (scanId != null && null != scannerApi) {
            scannerApi.updateScanStatus(scanStatus);
        }

        // A null scan id is logged as a single space, so the first placeholder still gets a value.
        arguments.add((null == scanId) ? " " : scanId);
        arguments.add(failure.getErrorCode().getLabel());
        arguments.add(failure.getErrorCode().getErrorCategory().getMessage());
        arguments.add(state);
        arguments.add(scanType);
        arguments.add(transitionReason);
        arguments.add(failure.getServiceName().orElse("Unknown Service"));
        arguments.add(message);
        if (failure.getLogMessage().isPresent()) {
            logMessageFormat += "  {}";
            arguments.add(failure.getLogMessage().get());
        }
        if (debug && failure.getCause().isPresent()) {
            logMessageFormat += "  {}";
            arguments.add(failure.getCause().get());
        }

        logger.error(logMessageFormat, arguments.toArray());
        return message;
    }

    @Override
    public String reportFailure(final Failure failure) {
        String message = failure.getUserMessage();
        String logMessageFormat = "An error occurred - [{} {} | Service: {} | {}]";

        final List<Object> arguments = new ArrayList<>();
        arguments.add(failure.getErrorCode().getLabel());
        arguments.add(failure.getErrorCode().getErrorCategory().getMessage());
        arguments.add(failure.getServiceName().orElse("Unknown Service"));
        arguments.add(message);
        if (failure.getLogMessage().isPresent()) {
            logMessageFormat += "  {}";
            arguments.add(failure.getLogMessage().get());
        }
        // Unlike the scan-aware variant, the cause is added whatever the log level.
        if (failure.getCause().isPresent()) {
            logMessageFormat += "  {}";
            arguments.add(failure.getCause().get());
        }
        logger.error(logMessageFormat, arguments.toArray());
        return message;
    }
}

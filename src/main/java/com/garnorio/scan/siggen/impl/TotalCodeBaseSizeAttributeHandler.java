package com.garnorio.scan.siggen.impl;

import com.garnorio.core.event.EventHandler;
import com.garnorio.core.security.registration.api.AttributeResult;
import com.garnorio.core.security.registration.api.IAttributeChecker;
import com.garnorio.core.security.registration.spi.BaseAttributeHandler;
import com.garnorio.scan.scanner.api.Scan;
import com.garnorio.scan.siggen.api.IScanQueryApi;
import com.garnorio.scan.siggen.api.ScanCreated;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler to verify if bytes attribute limit was matched by handling a {@link ScanCreated} event. Inherits event
 * handling capability via {@link BaseAttributeHandler}.
 *
 */
public class TotalCodeBaseSizeAttributeHandler extends BaseAttributeHandler {
    @VisibleForTesting
    public static final String TOTAL_CODE_BASE_SIZE = "MANAGED_CODEBASE_BYTES_NEW";

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final IScanQueryApi scanQueryApi;

    /**
     * Constructor accepting the attribute checker and {@link IScanQueryApi scanQueryApi} for validating the code base
     * size.
     *
     * @param attributeChecker
     *            - the {@link IAttributeChecker} used to check the attribute
     * @param scanQueryApi
     *            - the {@link IScanQueryApi} used to query the code base size
     */
    public TotalCodeBaseSizeAttributeHandler(final IAttributeChecker attributeChecker, final IScanQueryApi scanQueryApi) {
        super(TOTAL_CODE_BASE_SIZE, attributeChecker);
        // Fails at construction rather than on the first event.
        Preconditions.checkArgument(scanQueryApi != null, "Scan query API must be initialized.");
        this.scanQueryApi = scanQueryApi;
    }

    /**
     * Retrieve current value of code base sizes for all scans.
     *
     * @return the sum of all code base sizes
     */
    @Override
    public long getCurrentValue() {
        return scanQueryApi.getTotalCodeBaseSize();
    }

    /**
     * Manage the scan created event by checking the updated total code base size against the attribute limit. This
     * event handler will propagate exceptions.
     *
     * @param scanCreated
     *            - the scan created event
     */
    @EventHandler(propagateExceptions = true)
    public void manageScanCreatedEvent(final ScanCreated scanCreated) {
        final Scan createdScan = scanCreated.getPayload();
        // An event with no payload is ignored and no limit check is run.
        if (createdScan != null) {
            logger.debug("Attempting to check if created scan exceeds the total code base size limit: {}", createdScan);
            final String baseDir = createdScan.getBaseDir();
            final String hostName = createdScan.getHostName();
            // The total excludes scans with the same base directory and host, so a rescan is
            // counted once. The new size is then added to it.
            final long totalCodeBaseSize = scanQueryApi.getExcludedTotalCodeBaseSize(baseDir, hostName);
            final long size = scanCreated.getSize();
            final long updatedTotalCodeBaseSize = totalCodeBaseSize + size;
            logger.debug("Checking for updated total code base size: {}", updatedTotalCodeBaseSize);
            // The result is only logged here; any enforcement comes from exceptions thrown by the
            // check.
            final AttributeResult attributeResult = checkAttributeValue(updatedTotalCodeBaseSize);
            logger.debug("Created scan is valid [Scan: {} | Attribute result: {}]", createdScan, attributeResult);
        }
    }
}

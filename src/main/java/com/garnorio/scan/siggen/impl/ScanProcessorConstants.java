/*
 * Holds the configuration keys and default values for scan purging; the private constructor keeps
 * the class from being instantiated.
 */
package com.garnorio.scan.siggen.impl;

public final class ScanProcessorConstants {
    private ScanProcessorConstants() {
    }

    public static final String SCAN_PURGE_FIXED_DELAY_KEY = "blackduck.scan.processor.scanpurge.fixeddelay";
    /**
     * This is 15 minutes in milliseconds: 15 × 60 × 1000 = 900,000.
     */
    public static final long SCAN_PURGE_FIXED_DELAY_DEFAULT = 15L * 60L * 1000L;
    public static final String SCAN_PURGE_RETENTION_COUNT_KEY = "blackduck.scan.processor.scanpurge.retention.count";
    public static final int SCAN_PURGE_RETENTION_COUNT_DEFAULT = 10;
}

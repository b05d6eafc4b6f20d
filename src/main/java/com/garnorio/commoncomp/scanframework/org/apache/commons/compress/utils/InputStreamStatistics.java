package com.garnorio.commoncomp.scanframework.org.apache.commons.compress.utils;

/**
 * Provides statistics for input streams.
 */
public interface InputStreamStatistics {

    /**
     * @return the count of bytes, that have been read from the wrapped stream to produce uncompressed data
     */
    long getCompressedCount();

    /**
     * @return the count of uncompressed bytes, read from this input stream
     */
    long getUncompressedCount();
}

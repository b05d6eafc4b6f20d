/*
 * Keeps a bounded, newest-first history of string rows, each prefixed with a millisecond
 * timestamp, that other debug code reads as a table under the matching headers. Writes and reads
 * synchronize on the instance, and readers get a copy, so logging can go on while a snapshot is
 * rendered.
 */
package com.garnorio.core.debug.log;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugLogger {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final FastDateFormat formatMs = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    private final int maxSize;

    private final String[] headers;

    private final LinkedList<String[]> list = Lists.newLinkedList();

    public DebugLogger(int maxSize, String... headers) {
        this.maxSize = maxSize;
        // "Timestamp" is prepended so the header count matches rows, which log() also prefixes
        // with a timestamp column.
        this.headers = ArrayUtils.addAll(new String[] { "Timestamp" }, headers);
    }

    public static DebugLogger createExceptionLogger() {
        return new DebugLogger(30, "Exception Class", "Exception Message");
    }

    public String[] getHeaders() {
        return headers;
    }

    public synchronized List<String[]> getLastEntries() {
        // Copying under the lock keeps a concurrent log() from disturbing callers that iterate the
        // result.
        return Collections.unmodifiableList(Lists.newArrayList(list));
    }

    public synchronized void log(String... row) {
        try {
            String[] tsRow = ArrayUtils.addAll(new String[] { formatMs.format(System.currentTimeMillis()) }, row);
            // Adding at the head and trimming the tail keeps at most maxSize rows; with maxSize
            // 30, the 31st row evicts the oldest.
            list.addFirst(tsRow);
            if (list.size() > maxSize) {
                list.removeLast();
            }
        } catch (RuntimeException ignore) {
            logger.error("ignoring exception in logging", ignore); // NOSONAR
        }
    }

    public void logException(Throwable e) {
        log(e.getClass().getName(), e.getMessage());
    }

}

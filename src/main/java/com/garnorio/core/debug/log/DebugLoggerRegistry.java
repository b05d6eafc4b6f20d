/*
 * Publishes every registered DebugLogger under the "log" debug section, as a count line followed
 * by one titled table per logger.
 */
package com.garnorio.core.debug.log;

import com.garnorio.core.debug.AbstractDebugData;
import com.garnorio.core.debug.SimpleTableFormatter;
import com.garnorio.core.debug.SimpleTitleFormatter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class DebugLoggerRegistry extends AbstractDebugData {

    private final Map<String, DebugLogger> loggers = Maps.newHashMap();

    public DebugLoggerRegistry() {
        super("log", "Debug Logs", "runtime debug logs");
    }

    public void register(String name, DebugLogger logger) {
        loggers.put(name, logger);
    }

    @Override
    protected List<String> getDebugContent() {
        List<String> list = Lists.newArrayList();
        // Loggers sit in a HashMap, so the order of sections is not fixed and a second register()
        // under the same name replaces the earlier logger.
        list.add("#entries: " + loggers.size());
        list.add("");
        for (Map.Entry<String, DebugLogger> item : loggers.entrySet()) {
            SimpleTitleFormatter.addTitle(list, item.getKey());
            list.addAll(getDebugContent(item.getValue()));
            list.add("");
        }
        return list;
    }

    public List<String> getDebugContent(DebugLogger logger) {
        List<Object[]> data = Lists.newArrayList();
        // Rows come from a snapshot copy, so formatting is not affected by logging that happens
        // meanwhile.
        data.addAll(logger.getLastEntries());
        return SimpleTableFormatter.formatRows(logger.getHeaders(), data);
    }
}

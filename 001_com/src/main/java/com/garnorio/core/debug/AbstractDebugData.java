package com.garnorio.core.debug;

import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract super class for classes that supply data in a debug context which
 * cannot be retrieved from the local standard data retrieval mechanism
 * (gateway).
 *
 */
public abstract class AbstractDebugData implements IDebugData {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final String key;

    private final String description;

    private final String title;

    public AbstractDebugData(String key, String title, String description) {
        this.key = key;
        this.title = title;
        this.description = description;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public List<String> getDebugData(boolean isFilterOn) {
        List<String> list = Lists.newArrayList();
        SimpleTitleFormatter.addTitle(list, title);

        try {
            list.addAll(getDebugContent(isFilterOn));
        } catch (RuntimeException e) {
            logger.error("Failed to retrieve debug data", e);
            list.add("Could not query data:");
            list.add(e.getMessage());
        }
        return list;
    }

    /**
     * Returns the lines of debug content to add below the title.
     */
    protected abstract List<String> getDebugContent(boolean isFilterOn);
}

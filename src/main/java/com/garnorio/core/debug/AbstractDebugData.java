/*
 * Base for named debug sections. getDebugData writes title lines through SimpleTitleFormatter,
 * then the lines a subclass returns from getDebugContent. If that content throws a
 * RuntimeException, it becomes two error lines so the title still appears.
 */
package com.garnorio.core.debug;

import com.google.common.collect.Lists;

import java.util.List;

public abstract class AbstractDebugData implements IDebugData {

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
    public List<String> getDebugData() {
        // A new list on each call, so callers may change it freely.
        List<String> list = Lists.newArrayList();
        SimpleTitleFormatter.addTitle(list, title);
        try {
            list.addAll(getDebugContent());
        } catch (RuntimeException e) {
            list.add("Could not query data:");
            // getMessage may be null, which adds a null entry.
            list.add(e.getMessage());
        }
        return list;
    }

    /**
     * A null return makes addAll throw NullPointerException, which is caught above and shown as
     * the error lines.
     */
    protected abstract List<String> getDebugContent();

}

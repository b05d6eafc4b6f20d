/*
 * Appends a two-line heading, "= Memory =" over ten = signs, so the underline matches the first
 * line's length.
 */
package com.garnorio.core.debug;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple title for debug data.
 */
public final class SimpleTitleFormatter {

    private SimpleTitleFormatter() {
        // do nothing
    }

    public static void addTitle(final List<String> list, final String title) {
        list.add("= " + title + " =");
        list.add(StringUtils.rightPad("", title.length() + 4, '='));
    }

}

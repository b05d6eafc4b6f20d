/*
 * Normalizes a context path by trimming it, adding a leading slash if one is missing and dropping
 * one trailing slash, so " api/ " becomes "/api"; blank input gives "".
 */
package com.garnorio.scan.tool.api.util;

import org.apache.commons.lang3.StringUtils;

public final class ContextPathUtil {
    private ContextPathUtil() {
    }

    public static String fixUpContextPath(String context) {
        if (StringUtils.isBlank(context)) {
            return "";
        }

        final StringBuilder buf = new StringBuilder(context.trim());

        if (!StringUtils.startsWith(buf, "/")) {
            buf.insert(0, "/");
        }
        // Only one trailing slash is removed, so "/" ends up as "".
        if (StringUtils.endsWith(buf, "/")) {
            buf.deleteCharAt(buf.length() - 1);
        }

        return buf.toString();
    }
}

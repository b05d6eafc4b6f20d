/*
 * Turns a Throwable into a Problem record holding its type name, cause text, message, rendered
 * stack trace and the current time.
 */
package com.garnorio.scan.scanner.util;

import com.garnorio.scan.processor.api.Problem;

public final class ProblemUtil {

    private ProblemUtil() {
    }

    /**
     * Null input gives null. Only this throwable's own frames are rendered, one per line, each
     * followed by the platform line separator.
     */
    public static Problem createProblem(final Throwable t) {
        if (t == null) {
            return null;
        }
        final long errorTime = System.currentTimeMillis();
        final String message = t.getMessage();
        // getCanonicalName returns null for anonymous and local classes.
        final String exceptionType = t.getClass().getCanonicalName();
        final StringBuilder sb = new StringBuilder();
        for (final StackTraceElement ste : t.getStackTrace()) {
            sb.append(ste.toString());
            sb.append(System.lineSeparator());
        }
        final String stack = sb.toString();
        final String cause = t.getCause() == null ? null : t.getCause().toString();
        final Problem problem = new Problem(exceptionType, cause, message, stack, errorTime);
        return problem;
    }

}

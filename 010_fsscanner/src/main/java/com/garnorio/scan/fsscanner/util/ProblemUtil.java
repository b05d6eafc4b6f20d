/*
 * Turns a throwable into a Problem holding its canonical class name, its cause's toString, its
 * message, its stack trace as text and the current time in milliseconds; a null input gives null.
 */
package com.garnorio.scan.fsscanner.util;

import com.garnorio.scan.scanner.api.Problem;

/**
 * Create a problem object out of a throwable.
 */
public final class ProblemUtil {

    private ProblemUtil() {
    };

    public static Problem createProblem(final Throwable t) {
        if (t == null) {
            return null;
        }
        final long errorTime = System.currentTimeMillis();
        final String message = t.getMessage();
        final String exceptionType = t.getClass().getCanonicalName();
        final StringBuilder sb = new StringBuilder();
        // Each frame is followed by the platform line separator, the last one included.
        for (final StackTraceElement ste : t.getStackTrace()) {
            sb.append(ste.toString());
            sb.append(System.lineSeparator());
        }
        final String stack = sb.toString();
        final String cause = (t.getCause() == null) ? null : t.getCause().toString();
        final Problem problem = new Problem(exceptionType, cause, message, stack, errorTime);
        return problem;
    }

}

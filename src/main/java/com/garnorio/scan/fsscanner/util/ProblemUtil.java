/*
 * Turns a Throwable into a Problem record holding its type, cause, message, rendered stack text
 * and capture time, with a variant that copies those fields into the scan tool API's Problem type.
 * The stack text is either the full printed stack trace or, when a system property is set, a
 * compact message chain that walks causes, composite members and suppressed exceptions
 * recursively.
 */
package com.garnorio.scan.fsscanner.util;

import com.garnorio.scan.api.Problem;
import com.google.common.base.Strings;

import java.io.PrintWriter;
import java.io.StringWriter;

import rx.exceptions.CompositeException;

public final class ProblemUtil {

    private ProblemUtil() {
    }

    public static Problem createProblem(final Throwable throwable) {
        // A null throwable yields null rather than a Problem, and createToolProblem passes that
        // null through unchanged.
        if (throwable == null) {
            return null;
        }

        // The time is taken when the Problem is built, not when the throwable was thrown.
        final long errorTime = System.currentTimeMillis();
        final String message = throwable.getMessage();
        final String exceptionType = throwable.getClass().getCanonicalName();
        final String stack = renderThrowable(throwable);
        final String cause = throwable.getCause() == null ? null : throwable.getCause().toString();

        final Problem problem = new Problem(exceptionType, cause, message, stack, errorTime);
        return problem;
    }

    /**
     * The same problem in the form of the scan tool API, used by signature generation.
     */
    public static com.garnorio.scan.tool.api.Problem createToolProblem(final Throwable throwable) {
        final Problem problem = createProblem(throwable);
        // Each field is copied from the api Problem, so both forms carry the same error time and
        // rendered stack.
        return problem == null ? null : new com.garnorio.scan.tool.api.Problem(problem.getExceptionType(), problem.getCause(),
                problem.getMessage(), problem.getStack(), problem.getErrorTime());
    }

    private static String renderThrowable(final Throwable throwable) {
        final StringWriter stringWriter = new StringWriter();
        // Boolean.getBoolean is true only when the system property exists and equals "true"
        // ignoring case; in every other case the full stack trace is printed.
        if (Boolean.getBoolean("blackduck.scan.skipStackFrames")) {
            printMessageChain(stringWriter, throwable, "", 0);
        } else {
            throwable.printStackTrace(new PrintWriter(stringWriter));
        }
        return stringWriter.toString();
    }

    /**
     * Each level is indented by the marker repeated depth times and labelled with its relation to
     * the parent. A CompositeException lists its members instead of following its cause, so a
     * composite with two members and no suppressed exceptions produces three entries, with the
     * members at depth 1.
     */
    private static void printMessageChain(final StringWriter writer, final Throwable throwable, final String prefix, final int depth) {
        if (depth > 0) {
            writer.write("\\n");
        }
        writer.write(Strings.repeat("\\t", depth));
        writer.write(prefix);
        writer.write(throwable.getClass().getName());
        writer.write(": ");
        writer.write(throwable.getMessage());

        if (throwable instanceof CompositeException) {
            for (final Throwable composed : ((CompositeException) throwable).getExceptions()) {
                printMessageChain(writer, composed, "Composed: ", depth + 1);
            }
        } else if (throwable.getCause() != null) {
            printMessageChain(writer, throwable.getCause(), "Caused by: ", depth + 1);
        }

        for (final Throwable suppressed : throwable.getSuppressed()) {
            printMessageChain(writer, suppressed, "Suppressed: ", depth + 1);
        }
    }
}

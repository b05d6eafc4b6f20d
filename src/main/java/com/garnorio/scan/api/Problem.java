/*
 * Records one failure: exception type, cause, message, stack text and a numeric error time. The
 * constructor parameters carry JSON names but the constructor has no JsonCreator annotation.
 * toString skips null fields.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;

public class Problem {
    private final String exceptionType;

    private final String cause;

    private final String message;

    private final String stack;

    private final long errorTime;

    public Problem(@JsonProperty("exceptionType") String exceptionType, @JsonProperty("cause") String cause, @JsonProperty("message") String message,
            @JsonProperty("stack") String stack,
            @JsonProperty("errorTime") long errorTime) {
        super();
        this.exceptionType = exceptionType;
        this.cause = cause;
        this.message = message;
        this.stack = stack;
        this.errorTime = errorTime;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public String getCause() {
        return cause;
    }

    public String getMessage() {
        return message;
    }

    public String getStack() {
        return stack;
    }

    public long getErrorTime() {
        return errorTime;
    }

    /**
     * Splitting on any ISO control character, such as a newline, carriage return or tab, with a
     * limit of 2 keeps the text before the first such character. "..." is then appended even if
     * the stack had only one line. For example, "E: boom\n\tat x" prints as "E: boom...".
     */
    @Override
    public String toString() {
        // Only the first line of the stack is shown
        return MoreObjects.toStringHelper(this).omitNullValues().add("exceptionType", exceptionType).add("cause", cause)
                .add("message", message).add("stack", stack == null ? null : Splitter.on(CharMatcher.javaIsoControl()).limit(2).splitToList(stack).get(0) + "...")
                .add("errorTime", errorTime)
                .toString();
    }
}

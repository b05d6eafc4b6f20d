/*
 * Holds an exception's details as plain strings plus an error time, so a failure can travel as
 * JSON and be rebuilt by Jackson through the annotated constructor. Every field is final and has
 * only a getter, so a Problem never changes after construction. ScanProblem wraps one together
 * with a node id and an error code.
 */
package com.garnorio.scan.processor.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

/**
 * A serializable exception.
 */
public class Problem {

    /** Fully qualified Exception class name. */
    private final String exceptionType;

    /** Cause type. */
    private final String cause;

    /** Exception message. */
    private final String message;

    /** Stack trace. */
    private final String stack;

    /** Time at error occurs. */
    private final long errorTime;

    /**
     * Jackson binds each JSON property to the parameter of the same name. Nothing is checked here,
     * so any of the string arguments may be null.
     */
    public Problem(
            @JsonProperty(value = "exceptionType") String exceptionType,
            @JsonProperty(value = "cause") String cause,
            @JsonProperty(value = "message") String message,
            @JsonProperty(value = "stack") String stack,
            @JsonProperty(value = "errorTime") long errorTime) {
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

    @Override
    public String toString() {
        // Null strings are left out of the text, while errorTime is always printed because a long
        // cannot be null.
        return Objects.toStringHelper(this).omitNullValues()
                .add("exceptionType", exceptionType)
                .add("cause", cause)
                .add("message", message)
                .add("stack", stack)
                .add("errorTime", errorTime)
                .toString();
    }
}

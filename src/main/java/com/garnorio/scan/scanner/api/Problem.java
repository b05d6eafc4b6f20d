/*
 * Holds the details of one failure as immutable values: exception type, cause, message, stack text
 * and error time. The constructor's @JsonProperty names let Jackson build it from JSON, and the
 * fields are only read back through getters.
 */
package com.garnorio.scan.scanner.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

public class Problem {

    private final String exceptionType;
    private final String cause;
    private final String message;
    private final String stack;
    private final long errorTime;

    public Problem(@JsonProperty("exceptionType") String exceptionType, @JsonProperty("cause") String cause, @JsonProperty("message") String message, @JsonProperty("stack") String stack,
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
     * Null string fields are left out, but errorTime is a primitive long and always appears, even
     * when it is 0.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this).omitNullValues().add("exceptionType", exceptionType).add("cause", cause).add("message", message).add("stack", stack).add("errorTime", errorTime).toString();
    }

}

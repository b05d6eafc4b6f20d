/*
 * Immutable record of a failure: a required ErrorCode, a user-facing message, and optional log
 * text, cause, suggested UserAction, user id, service name and container id. Instances come only
 * from the nested Builder, whose constructor takes the two main values and whose with-methods set
 * the rest and chain; build copies the builder's current values into a new Failure.
 * BlackDuckScanException uses a Failure's user message and cause as its own message and cause.
 */
package com.garnorio.scan.tool.api.exception;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class Failure {

    private final ErrorCode errorCode;
    private final String userMessage;
    private final String containerId;
    private final String serviceName;
    private final String logMessage;
    private final Throwable cause;
    private final UserAction userAction;
    private final UUID userId;

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getUserMessage() {
        return userMessage;
    }

    /**
     * Optional fields are stored possibly null and wrapped on read, so an unset value comes back
     * as an empty Optional.
     */
    public Optional<String> getLogMessage() {
        return Optional.ofNullable(logMessage);
    }

    public Optional<Throwable> getCause() {
        return Optional.ofNullable(cause);
    }

    public Optional<UserAction> getUserAction() {
        return Optional.ofNullable(userAction);
    }

    public Optional<UUID> getUserId() {
        return Optional.ofNullable(userId);
    }

    public Optional<String> getServiceName() {
        return Optional.ofNullable(serviceName);
    }

    public Optional<String> getContainerId() {
        return Optional.ofNullable(containerId);
    }

    public static class Builder {

        private final ErrorCode errorCode;
        private final String userMessage;
        private String logMessage;
        private Throwable cause;
        private UserAction userAction;
        private UUID userId;
        private String serviceName;
        private String containerId;

        public Builder(ErrorCode errorCode, String userMessage) {
            // Only the error code is checked for null; a null user message is stored as given.
            this.errorCode = Objects.requireNonNull(errorCode);
            this.userMessage = userMessage;
        }

        public Builder withLogMessage(String logMessage) {
            this.logMessage = logMessage;
            return this;
        }

        public Builder withCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        /**
         * Sets the field returned by Failure.getUserAction.
         */
        public Builder withLogUserAction(UserAction userAction) {
            this.userAction = userAction;
            return this;
        }

        public Builder withUserId(UUID userId) {
            this.userId = userId;
            return this;
        }

        public Builder withServiceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public Builder withContainerId(String containerId) {
            this.containerId = containerId;
            return this;
        }

        /**
         * The builder keeps its values after build, so it can be reused, and later with-calls do
         * not change Failures already built.
         */
        public Failure build() {
            return new Failure(this);
        }
    }

    private Failure(Builder builder) {
        this.errorCode = builder.errorCode;
        this.userMessage = builder.userMessage;
        this.cause = builder.cause;
        this.logMessage = builder.logMessage;
        this.userAction = builder.userAction;
        this.userId = builder.userId;
        this.serviceName = builder.serviceName;
        this.containerId = builder.containerId;
    }
}

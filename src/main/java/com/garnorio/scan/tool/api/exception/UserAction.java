/*
 * Suggested next step attached to a Failure, with display text from getMessage; UNKNOWN carries
 * none.
 */
package com.garnorio.scan.tool.api.exception;

public enum UserAction {

    RETRY_LATER("Please retry after the current actions have completed."),

    UNKNOWN("");

    String message;

    private UserAction(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}

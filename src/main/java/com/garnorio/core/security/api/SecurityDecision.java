/*
 * Lists the three outcomes of a vote, each with a numeric code: denied -1, abstain 0, granted 1.
 */
package com.garnorio.core.security.api;

public enum SecurityDecision {
    ACCESS_DENIED(-1), ACCESS_ABSTAIN(0), ACCESS_GRANTED(1);

    private final int code;

    private SecurityDecision(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

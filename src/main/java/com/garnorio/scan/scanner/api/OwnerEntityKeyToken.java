/*
 * Builds and parses an owner key of the form type#id, for example "project#42". Both getters run
 * valid() first and throw IllegalArgumentException, with the raw token as message, when it fails.
 */
package com.garnorio.scan.scanner.api;

public class OwnerEntityKeyToken {

    final private String token;

    final private char delim = '#';

    final private int delimLength = 1;

    /**
     * If either part is null the token is null, so valid() returns false and both getters throw.
     */
    public OwnerEntityKeyToken(String entityType, String entityId) {
        if (entityType != null && entityId != null) {
            this.token = entityType + delim + entityId;
        } else {
            this.token = null;
        }
    }

    public OwnerEntityKeyToken(String token) {
        this.token = token;
    }

    /**
     * Passes only a non-blank token of at least three characters whose first '#' is neither first
     * nor last: "a#b" passes, "#b", "a#" and "ab" fail.
     */
    public boolean valid() {
        if (token != null && !"".equals(token.trim())) {
            int delimIndex = token.indexOf(delim);
            if (token.length() < (1 + delimLength + 1)) {
                return false;
            } else if (delimIndex < 1) {
                return false;
            } else if (delimIndex == token.length() - 1) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public String getId() {
        if (!valid()) {
            throw new IllegalArgumentException(token);
        } else {
            // Splits at the first '#', so "a#b#c" gives id "b#c" and type "a".
            return token.substring(token.indexOf(delim) + 1);
        }
    }

    public String getType() {
        if (!valid()) {
            throw new IllegalArgumentException(token);
        } else {
            return token.substring(0, token.indexOf(delim));
        }
    }

    public String getToken() {
        return token;
    }

}

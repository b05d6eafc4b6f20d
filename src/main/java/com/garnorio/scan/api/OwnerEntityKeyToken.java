/*
 * Builds a token from a type and an id as "type#id", and splits a token back into its two parts.
 * valid() requires a token that is not blank, is at least three characters long, and has '#'
 * neither first nor last. getType and getId throw IllegalArgumentException on an invalid token.
 */
package com.garnorio.scan.api;

public class OwnerEntityKeyToken {

    private final String token;

    private final char delim = '#';

    private final int delimLength = 1;

    public OwnerEntityKeyToken(String type, String id) {
        // If either part is null the token is null, and valid() then rejects it.
        if (type == null || id == null) {
            token = null;
        } else {
            token = (String.valueOf(type) + String.valueOf(delim) + id);
        }

    }

    public OwnerEntityKeyToken(String token) {
        this.token = token;
    }

    public boolean valid() {
        if (token == null || "".equals(token.trim())) {
            return false;
        }
        int delimIndex = token.indexOf(delim);
        if (token.length() < 2 + delimLength) {
            return false;
        }
        // Also catches -1, the result when the token contains no '#'.
        if (delimIndex < 1) {
            return false;
        }
        if (delimIndex >= token.length() - 1) {
            return false;
        }

        return true;
    }

    public String getId() {
        if (!valid()) {
            throw new IllegalArgumentException(token);
        }
        // Splits at the first '#', so the token "a#b#c" gives the type "a" and the id "b#c".
        return token.substring(token.indexOf(delim) + 1);
    }

    public String getType() {
        if (!valid()) {
            throw new IllegalArgumentException(token);
        }

        return token.substring(0, token.indexOf(delim));

    }

    public String getToken() {
        return token;
    }

}

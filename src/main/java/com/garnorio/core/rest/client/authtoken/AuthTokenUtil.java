package com.garnorio.core.rest.client.authtoken;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * URL encode/decode the authToken.
 *
 *
 */
public final class AuthTokenUtil {

    private static Logger logger = LoggerFactory.getLogger(AuthTokenUtil.class);

    private AuthTokenUtil() {
    }

    /**
     * Encodes the authToken.
     *
     * @param authToken
     *            The authToken.
     * @return The encoded authToken.
     */
    public static String encode(final String authToken) {
        try {
            // Null passes through as null, so callers can encode an absent token without a check.
            return authToken == null ? null : URLEncoder.encode(authToken, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("could not encode authToken");
            // UTF-8 is always supported by the JVM, so this fallback returning the unencoded token
            // is not expected to run.
            return authToken;
        }
    }

    /**
     * Decodes the authToken.
     *
     * @param authToken
     *            The authToken.
     * @return The decoded authToken.
     */
    public static String decode(final String authToken) {
        try {

            // Reverses encode, so a token encoded and decoded through this class round-trips
            // unchanged.
            return authToken == null ? null : URLDecoder.decode(authToken, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("could not decode authToken");
            return authToken;
        }
    }

}

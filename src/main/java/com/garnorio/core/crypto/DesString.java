/*
 * Pairs a clear string with its DESede text from CryptoUtil's built-in key. Instances are made
 * only by encode, which encrypts, or valueOf, which decrypts, and blank input to either gives null
 * instead of an instance. Equality and hashing use only the clear value, and toString returns the
 * encoded one.
 */
package com.garnorio.core.crypto;

import net.jcip.annotations.Immutable;

import org.apache.commons.lang3.StringUtils;

/**
 * Immutable pair of Strings that represents a clear 'password' string and its DES-encrypted value.
 *
 */
@Immutable
public final class DesString {

    private final String clear;

    private final String encoded;

    private DesString(String clear, String encoded) {
        this.clear = clear;
        this.encoded = encoded;
    }

    public String getClear() {
        return clear;
    }

    public String getEncoded() {
        return encoded;
    }

    @Override
    public int hashCode() {
        // Hashes only clear, matching equals, so two instances with the same clear text are equal
        // whatever their encoded values.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((clear == null) ? 0 : clear.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DesString other = (DesString) obj;
        if (clear == null) {
            if (other.clear != null) {
                return false;
            }
        } else if (!clear.equals(other.clear)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // toString emits encoded (for API purposes)
        return encoded;
    }

    public static DesString encode(String clear) {
        // Non-blank clear text is kept as given, including surrounding whitespace.
        if (StringUtils.isBlank(clear)) {
            return null;
        }
        String encoded = CryptoUtil.encodeDes(clear);
        return new DesString(clear, encoded);
    }

    public static DesString valueOf(String encoded) {
        if (StringUtils.isBlank(encoded)) {
            return null;
        }
        // Text that is not valid Base64 ciphertext for the built-in key throws
        // IllegalStateException from CryptoUtil.
        String clear = CryptoUtil.decodeDes(encoded);
        return new DesString(clear, encoded);
    }

}

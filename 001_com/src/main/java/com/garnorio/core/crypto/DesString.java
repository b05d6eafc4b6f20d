package com.garnorio.core.crypto;

import org.apache.commons.lang3.StringUtils;

/**
 * Immutable data class containing (hopefully) DES encoded data and it's decoded clear text value.
 *
 */
public final class DesString {
    private final String clear;

    private final String encoded;

    private DesString(String clear, String encoded) {
        this.clear = clear;
        this.encoded = encoded;
    }

    public String getClear() {
        return this.clear;
    }

    public String getEncoded() {
        return this.encoded;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.clear == null) ? 0 : this.clear.hashCode());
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
        if (this.clear == null) {
            if (other.clear != null) {
                return false;
            }
        } else if (!this.clear.equals(other.clear)) {
            return false;
        }

        return true;
    }

    /**
     * Returns the encoded DES string.
     */
    @Override
    public String toString() {
        return this.encoded;
    }

    /**
     * Encodes the supplied string, returning null if the string is blank.
     */
    public static DesString encode(String clear) {
        if (StringUtils.isBlank(clear)) {
            return null;
        }
        String encoded = CryptoUtil.encodeDes(clear);
        return new DesString(clear, encoded);
    }

    /**
     * Decodes the supplied string, returning null if the string is blank.
     */
    public static DesString valueOf(String encoded) {
        if (StringUtils.isBlank(encoded)) {
            return null;
        }
        String clear = CryptoUtil.decodeDes(encoded);
        return new DesString(clear, encoded);
    }

}

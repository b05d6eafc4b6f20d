/*
 * Holds an immutable pair of algorithm name and value, created through the nested Builder, whose
 * fields may be set any number of times before build. Equality and the hash use both fields, and
 * toString joins them with a colon.
 */
package com.garnorio.common.value;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A digest of some content: the name of the algorithm and the value, written "algorithm:value".
 */
public final class Digest {
    private final String algorithm;
    private final String value;

    private Digest(Builder builder) {
        // checkNotNull throws NullPointerException with the message "algorithm" or "value" if
        // either field was never set, so every built Digest has both.
        this.algorithm = Preconditions.checkNotNull(builder.algorithm, "algorithm");
        this.value = Preconditions.checkNotNull(builder.value, "value");
    }

    public static final class Builder {
        private String algorithm;
        private String value;

        public Builder algorithm(String algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Digest build() {
            return new Digest(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Digest && ((Digest) obj).algorithm.equals(algorithm) && ((Digest) obj).value.equals(value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(algorithm, value);
    }

    @Override
    public String toString() {
        // For example, algorithm "md5" with value "ff" gives "md5:ff".
        return algorithm + ':' + value;
    }
}

/*
 * Pairs a consumer version with a producer version and reports how they compare, both as the raw
 * compareTo value and as a one-character operator. Jackson builds it from the two versions alone,
 * while the two comparison results are computed on each call and written out as extra JSON
 * properties rather than stored.
 */
package com.garnorio.core.version;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.telnovia.blackduck.common.api.Version;

import java.util.Objects;

public class VersionComparisonResult {

    protected static final char LESS_THAN_OPERATOR = '<';

    protected static final char EQUAL_OPERATOR = '=';

    protected static final char GREATER_THAN_OPERATOR = '>';

    private final Version consumerVersion;

    private final Version producerVersion;

    @JsonCreator
    public VersionComparisonResult(
            @JsonProperty("consumerVersion") final Version consumerVersion,
            @JsonProperty("producerVersion") final Version producerVersion) {
        this.consumerVersion = consumerVersion;
        this.producerVersion = producerVersion;
    }

    public Version getConsumerVersion() {
        return consumerVersion;
    }

    public Version getProducerVersion() {
        return producerVersion;
    }

    /**
     * Positive when the consumer version orders after the producer, negative when before, zero
     * when equal; the magnitude comes from Version's compareTo.
     */
    @JsonProperty("numericResult")
    public int getNumericResult() {
        return consumerVersion.compareTo(producerVersion);
    }

    @JsonProperty("operatorResult")
    public char getOperatorResult() {
        // Only the sign is used: a numeric result of -2 yields '<', 0 yields '=', and 5 yields
        // '>'.
        final int numericResult = getNumericResult();
        if (numericResult < 0) {
            return LESS_THAN_OPERATOR;
        }
        if (0 == numericResult) {
            return EQUAL_OPERATOR;
        }
        return GREATER_THAN_OPERATOR;
    }

    @Override
    public int hashCode() {
        return Objects.hash(consumerVersion, producerVersion);
    }

    @Override
    public boolean equals(final Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals this class even with
        // identical versions.
        if ((null == otherObject) || (getClass() != otherObject.getClass())) {
            return false;
        }
        final VersionComparisonResult otherVersionComparisonResult = (VersionComparisonResult) otherObject;
        return Objects.equals(consumerVersion, otherVersionComparisonResult.getConsumerVersion()) &&
                Objects.equals(producerVersion, otherVersionComparisonResult.getProducerVersion());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("consumerVersion", consumerVersion)
                .add("producerVersion", producerVersion)
                .toString();
    }

}

/*
 * Pairs a signature type with its value, with a Jackson creator taking signatureType and
 * signatureValue. Equality and hashing use both fields, while ordering delegates to the type's
 * comparePriority and ignores the value, so two pairs with the same type and different values
 * compare as 0 while being unequal. valueOf builds a pair only from a non-null type and a
 * non-blank value, returning null otherwise.
 */
package com.garnorio.kb.match.api;

import com.garnorio.core.validation.constraint.NotNullOrBlank;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telnovia.blackduck.common.api.SignatureType;
import com.google.common.base.Objects;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

public class SignaturePair implements Comparable<SignaturePair> {

    /**
     * These field constraints apply through bean validation; the constructor itself accepts a null
     * type or a blank value.
     */
    @NotNull
    private final SignatureType signatureType;

    @NotNullOrBlank
    private final String signatureValue;

    @JsonCreator
    public SignaturePair(@JsonProperty("signatureType") SignatureType signatureType, @JsonProperty("signatureValue") String signatureValue) {
        this.signatureType = signatureType;
        this.signatureValue = signatureValue;
    }

    public SignatureType getSignatureType() {
        return this.signatureType;
    }

    public String getSignatureValue() {
        return this.signatureValue;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.signatureType, this.signatureValue);
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }

        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // SignaturePair.
        if ((null == otherObject) || (getClass() != otherObject.getClass())) {
            return false;
        }

        SignaturePair otherSignaturePair = (SignaturePair) otherObject;
        return Objects.equal(this.signatureType, otherSignaturePair.getSignatureType()) &&
               Objects.equal(this.signatureValue, otherSignaturePair.getSignatureValue());
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .omitNullValues()
                .add("signatureType", this.signatureType)
                .add("signatureValue", this.signatureValue)
                .toString();
    }

    @Override
    public int compareTo(SignaturePair otherSignaturePair) {
        SignatureType otherSignatureType = otherSignaturePair.getSignatureType();
        // Only the types are compared; the signature value plays no part in the ordering.
        return this.signatureType.comparePriority(otherSignatureType);
    }

    public static SignaturePair valueOf(SignatureType sourceSignatureType, String sourceSignatureValue) {
        // For example, a whitespace-only value or a null type yields null rather than a pair, so
        // callers must check the result before use.
        if (sourceSignatureType != null && StringUtils.isNotBlank(sourceSignatureValue)) {
            return new SignaturePair(sourceSignatureType, sourceSignatureValue);
        } else {
            return null;
        }
    }
}

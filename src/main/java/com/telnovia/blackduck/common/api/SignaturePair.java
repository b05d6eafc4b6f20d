package com.telnovia.blackduck.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Type-name tuple that defines a <b>signature</b> and associates it with a <i>signature type</i>. This class is
 * thread-safe and immutable.
 */
public class SignaturePair implements Comparable<SignaturePair> {
    /**
     * Encoded signature pair delemiter.
     */
    private static final String ENCODED_DELIMETER = ":";

    /**
     * <i>Signature type</i>.
     */
    private final SignatureType signatureType;

    /**
     * <b>Signature value</b>.
     */
    private final String signatureValue;

    /**
     * Signature pair decoding constructor.
     *
     * @param encodedPair encoded signature pair value.
     */
    public SignaturePair(final String encodedPair) {
        Objects.requireNonNull(encodedPair, "Signature pair encoded string must be initialized.");
        // split takes a regex and drops trailing empty strings. So "MATCH_SHA1:" yields one part
        // and fails the length check, and a value containing ':' yields more than two parts and
        // fails as well.
        final String[] signaturePairValues = encodedPair.split(ENCODED_DELIMETER);
        Objects.requireNonNull(signaturePairValues, "Signature pair values must be initialized.");
        Preconditions.checkArgument(2 == signaturePairValues.length,
                "Signature pair values must be equal to 2: " + encodedPair);

        // The type part is not trimmed; an unknown or padded name makes valueOf throw
        // IllegalArgumentException.
        this.signatureType = SignatureType.valueOf(signaturePairValues[0]);
        // Only this decoding path trims the value and rejects blanks; the other constructor stores
        // the value as given.
        final String signatureValueString = signaturePairValues[1].trim();
        Preconditions.checkArgument(signatureValueString.length() > 0,
                "Signature value must not be blank.");
        this.signatureValue = signatureValueString;
    }

    /**
     * Preferred constructor.
     *
     * @param signatureType  <i>signature type</i>: {@link SignatureType}; cannot be {@code null}.
     * @param signatureValue <b>signature value</b> associated with specified {@code signatureType}; cannot be
     *                       {@code null}.
     */
    @JsonCreator
    public SignaturePair(@JsonProperty("signatureType") final SignatureType signatureType,
                         @JsonProperty("signatureValue") final String signatureValue) {
        this.signatureType = Objects.requireNonNull(signatureType, "Signature type must be initialized.");
        this.signatureValue = Objects.requireNonNull(signatureValue, "Signature value must be initialized.");
    }

    public SignatureType getSignatureType() {
        return this.signatureType;
    }

    public String getSignatureValue() {
        return this.signatureValue;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping hashCode consistent with it.
        return Objects.hash(getSignatureType(), getSignatureValue());
    }

    @Override
    public boolean equals(final Object otherObject) {
        boolean result;
        if (this == otherObject) {
            result = true;
        } else if (null == otherObject || getClass() != otherObject.getClass()) {
            result = false;
        } else {
            final SignaturePair otherSignaturePair = (SignaturePair) otherObject;
            result = Objects.equals(getSignatureType(), otherSignaturePair.getSignatureType()) &&
                    Objects.deepEquals(getSignatureValue(), otherSignaturePair.getSignatureValue());
        }
        return result;
    }

    /**
     * Encodes this pair. <i>Signature type</i> and <i>signature value</i> are encoded as a String delemited by
     * {@link #ENCODED_DELIMETER}.
     */
    @SuppressWarnings("boxing")
    public String toEncodedPair() {
        // Produces TYPE:value. The String constructor gives back an equal pair only if the value
        // has no ':' and no leading or trailing whitespace.
        return this.signatureType + ENCODED_DELIMETER + this.signatureValue;
    }

    /**
     * Returns a readable description of the signature type and signature value.
     */
    @Override
    public String toString() {
        return "[Signature type: " + getSignatureType() + " | Signature value: " + getSignatureValue() + ']';
    }

    /**
     * Compares the specified {@code otherSignaturePair} based on this object's signature priority.
     *
     * @param otherSignaturePair other signature pair to compare with; cannot be {@code null}.
     * @return same result as invoking {@link SignatureType#comparePriority(SignatureType)} with
     * {@link SignaturePair#getSignatureType()} result of {@code otherSignaturePair}.
     * @throws NullPointerException if {@code otherSignaturePair==null}.
     */
    @Override
    public int compareTo(final SignaturePair otherSignaturePair) {
        final SignatureType otherSignatureType = otherSignaturePair.getSignatureType();
        // Orders by type priority alone. Pairs with the same type but different values compare as
        // 0 while not being equal, so sorted sets and maps keep only one of them.
        return getSignatureType().comparePriority(otherSignatureType);
    }

    /**
     * Returns {code null} if {code sourceSignatureType==null} or {code sourceSignatureValue==null} or
     * {code sourceSignatureValue} is blank; otherwise, creates and returns a new {@link SignaturePair} from the
     * specified {@code sourceSignatureType} and {@code sourceSignatureValue}.
     *
     * @param sourceSignatureType  {@link SignatureType}.
     * @param sourceSignatureValue original signature value.
     * @return {code null} or {@link SignaturePair} object.
     * @see {@link #SignaturePair(SignatureType, String)}.
     */
    public static SignaturePair valueOf(final SignatureType sourceSignatureType,
                                        final String sourceSignatureValue) {
        SignaturePair result = null;
        // Blankness is tested on the trimmed value, but the untrimmed value is stored.
        if (null != sourceSignatureType && null != sourceSignatureValue && sourceSignatureValue.trim().length() > 0) {
            result = new SignaturePair(sourceSignatureType, sourceSignatureValue);
        }
        return result;
    }
}

/*
 * Unchecked exception that records which input field was rejected, a text of the values that field
 * accepts and, optionally, the values that were supplied but not supported. The three strings are
 * stored exactly as passed, with no null checks. Equality, hashing and the string form are built
 * from these three fields only. As a result, two instances describing the same field data compare
 * equal whatever their messages, causes or stack traces.
 */
package com.garnorio.core.exception;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Signals invalid values for a given input.
 *
 */
public class AllowedValuesValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String fieldName;

    private final String allowedValues;

    private final String unsupportedValues;

    public AllowedValuesValidationException(final String fieldName, final String allowedValues) {
        // Leaves the unsupported values null, so toString leaves that entry out because of
        // omitNullValues.
        this(fieldName, allowedValues, null);
    }

    public AllowedValuesValidationException(final String fieldName, final String allowedValues,
            final String unsupportedValues) {
        this.fieldName = fieldName;
        this.allowedValues = allowedValues;
        this.unsupportedValues = unsupportedValues;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getAllowedValues() {
        return allowedValues;
    }

    public String getUnsupportedValues() {
        return unsupportedValues;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getFieldName(), getAllowedValues(), getUnsupportedValues());
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        boolean result = false;

        if (obj instanceof AllowedValuesValidationException) {
            final AllowedValuesValidationException compare = (AllowedValuesValidationException) obj;
            // Null-tolerant comparison of the three fields, so a pair of instances both lacking
            // unsupported values still compares equal.
            result = Objects.equals(compare.getFieldName(), getFieldName())
                    && Objects.equals(compare.getAllowedValues(), getAllowedValues())
                    && Objects.equals(compare.getUnsupportedValues(), getUnsupportedValues());
        }

        return result;
    }

    @Override
    public String toString() {
        // The unsupported values are printed under the label "providedValues", not under the
        // getter's name, and any null field is dropped from the output.
        return MoreObjects.toStringHelper(getClass()).omitNullValues().add("fieldName", getFieldName())
                .add("allowedValues", getAllowedValues()).add("providedValues", getUnsupportedValues()).toString();
    }
}

/*
 * Identifies a request mapping by its path values and HTTP methods, stored as sorted immutable
 * sets so equality and hashing ignore input order and duplicates. It also keeps a display label,
 * which the metric classes use as the type part of their metric names.
 */
package com.garnorio.core.metrics.http;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedSet;

import java.util.Objects;
import java.util.Set;

import org.springframework.web.bind.annotation.RequestMethod;

public class RequestMappingIdentifier {
    private final Set<String> values;

    private final Set<RequestMethod> requestMethods;

    private final String label;

    /**
     * Rejects null or empty arrays. Null elements inside the arrays make the Guava set builders
     * throw when they are built.
     */
    public RequestMappingIdentifier(final String[] values, final RequestMethod[] requestMethods) {
        Preconditions.checkNotNull(values, "Values must be initialized.");
        Preconditions.checkArgument(values.length > 0, "Number of values must be greater than 0.");

        Preconditions.checkNotNull(requestMethods, "Request methods must be initialized.");
        Preconditions.checkArgument(requestMethods.length > 0, "Number of request methods must be greater than 0.");

        final StringBuilder labelStringBuilder = new StringBuilder();
        final ImmutableSortedSet.Builder<String> valuesBuilder = ImmutableSortedSet.naturalOrder();
        // The label keeps the given order and duplicates, while the set sorts and deduplicates
        // them. Example: values {"/b", "/a"} and methods {POST, GET} give the label "/b, /a [GET,
        // POST]" while values holds [/a, /b].
        for (final String value : values) {
            valuesBuilder.add(value);
            if (labelStringBuilder.length() > 0) {
                labelStringBuilder.append(", ");
            }
            labelStringBuilder.append(value);
        }
        this.values = valuesBuilder.build();

        final ImmutableSortedSet.Builder<RequestMethod> requestMethodsBuilder = ImmutableSortedSet.naturalOrder();
        requestMethodsBuilder.add(requestMethods);
        this.requestMethods = requestMethodsBuilder.build();

        // The method set's toString supplies the brackets, in enum order.
        label = labelStringBuilder.toString() + ' ' + this.requestMethods;
    }

    public Set<String> getValues() {
        return values;
    }

    public Set<RequestMethod> getRequestMethods() {
        return requestMethods;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The label is excluded from equality. Two identifiers given the same paths in a different
     * order are equal yet have different labels, and so produce different metric names.
     */
    @Override
    public int hashCode() {
        return Objects.hash(values, requestMethods);
    }

    @Override
    public boolean equals(final Object otherObject) {
        if (this == otherObject) {
            return true;
        }

        if ((null == otherObject) || (getClass() != otherObject.getClass())) {
            return false;
        }

        final RequestMappingIdentifier otherRequestMappingIdentifier = (RequestMappingIdentifier) otherObject;

        return Objects.equals(values, otherRequestMappingIdentifier.getValues())
                && Objects.equals(requestMethods, otherRequestMappingIdentifier.getRequestMethods());
    }

    @Override
    public String toString() {
        return com.google.common.base.Objects.toStringHelper(this).omitNullValues().add("values", values).add("requestMethods", requestMethods).toString();
    }
}

/*
 * Immutable value identifying a cached data source by namespace, URL and default schema, all three
 * required to be non-blank. Equality and hash code cover all three fields, so keys built from the
 * same settings match in a hash-based cache.
 */
package com.garnorio.core.jpa.impl;

import com.google.common.base.Preconditions;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents the key used to identify a data source instance. Carries the
 * initial data provided when a BDS data source was created.
 * 
 */
public class DataSourceKey {

    // Data members
    //
    private final String namespace;
    private final String url;
    private final String defaultSchema;

    // Constructors
    //
    public DataSourceKey(final String namespace, final String url, final String defaultSchema) {
        // The blank checks reject null, empty and whitespace-only values, so equals and hashCode
        // never see a null field.
        Preconditions.checkArgument(StringUtils.isNotBlank(namespace), "Namespace must not be blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(url), "URL must not be blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(defaultSchema), "Default schema must not be blank.");
        this.namespace = namespace;
        this.url = url;
        this.defaultSchema = defaultSchema;
    }

    // Business operations
    //
    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, so equal keys always produce equal
        // hash codes.
        return Objects.hash(namespace, url, defaultSchema);
    }

    @Override
    public boolean equals(final Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        // Comparing getClass means a subclass instance is never equal to a plain key, even when
        // every field matches.
        if (null == otherObject || getClass() != otherObject.getClass()) {
            return false;
        }
        final DataSourceKey otherDataSourceKey = (DataSourceKey) otherObject;
        return Objects.equals(namespace, otherDataSourceKey.getNamespace())
                && Objects.equals(url, otherDataSourceKey.getUrl())
                && Objects.equals(defaultSchema, otherDataSourceKey.getDefaultSchema());
    }

    @Override
    public String toString() {
        return com.google.common.base.Objects.toStringHelper(this).omitNullValues().add("Namespace", namespace)
                .add("URL", url).add("Default schema", defaultSchema).toString();
    }

    // Accessors
    //
    public String getNamespace() {
        return namespace;
    }

    public String getUrl() {
        return url;
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }
}

/*
 * Immutable JSON view of a named location with its URL and resource metadata. The creator fills
 * all three, and any of them may be null. Equality, hashing and toString cover all three values,
 * so locations with the same name and URL but different metadata differ.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CodeLocationView {
    @JsonProperty("name")
    private final String name;

    @JsonProperty("url")
    private final String url;

    @JsonIgnore
    private final MetaDataView resourceMetadata;

    @JsonCreator
    public CodeLocationView(@JsonProperty("name") String name, @JsonProperty("url") String url, @JsonProperty("_meta") MetaDataView resourceMetadata) {
        this.name = name;
        this.url = url;
        this.resourceMetadata = resourceMetadata;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Annotated with the _meta name, which matches the creator parameter, while the field itself
     * is marked ignored.
     */
    @JsonProperty("_meta")
    public final MetaDataView getResourceMetadata() {
        return resourceMetadata;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, url, resourceMetadata);
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;

        if (other == this) {
            result = true;
        } else if (other == null) {
            result = false;
        } else if (!Objects.equals(getClass(), other.getClass())) {
            result = false;
        } else {
            CodeLocationView otherCodeLocationView = (CodeLocationView) other;
            result = Objects.equals(name, otherCodeLocationView.name) && Objects.equals(url, otherCodeLocationView.url) && Objects.equals(resourceMetadata, otherCodeLocationView.resourceMetadata);
        }

        return result;
    }

    /**
     * Null values, such as a missing url, are left out of the output rather than printed as null.
     */
    @Override
    public String toString() {
        // @formatter:off
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("name", name)
                .add("url", url)
                .add("_meta", resourceMetadata)
                .toString();
        // @formatter:on
    }
}

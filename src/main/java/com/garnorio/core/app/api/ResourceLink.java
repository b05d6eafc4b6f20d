package com.garnorio.core.app.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * <p>
 * A hypermedia link between resources and/or actions.
 * </p>
 *
 */
public class ResourceLink {

    /**
     * Compares ResourceLinks by their label values. ResourceLinks with null labels are sorted to the beginning.
     */
    public static final Comparator<? super ResourceLink> LABEL_COMPARATOR = new ResourceLinkComparator();

    @JsonProperty("rel")
    private final String rel;

    @JsonProperty("href")
    private final String href;

    @JsonProperty("label")
    private final String label;

    @JsonProperty("name")
    private final String name;

    public ResourceLink(String rel, String href) {
        this(rel, href, null, null);
    }

    public ResourceLink(String rel, String href, String label) {
        this(rel, href, label, null);
    }

    /**
     * Reading JSON takes the label from "title", but writing emits it under "label" (the field
     * annotation), so the two key names differ.
     */
    @JsonCreator
    public ResourceLink(@JsonProperty("rel") String rel, @JsonProperty("href") String href,
            @JsonProperty("title") String label, @JsonProperty("name") String name) {
        this.rel = rel;
        this.href = href;
        this.label = label;
        this.name = name;
    }

    public String getRel() {
        return rel;
    }

    public String getHref() {
        return href;
    }

    /**
     * @return A human-readable label for the resource, to allow the caller to differentiate between multiple links with
     *         the same rel.
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return The name of the link, intended for programmatic reference of a unique link.
     */
    public String getName() {
        return name;
    }

    /**
     * <p>
     * Generates an HTTP {@code Link} header value.
     * </p>
     *
     * @return A {@code Link} header value; the label, when present, is added as the quoted {@code title}.
     */
    @JsonIgnore
    public String toHeaderValue() {
        // Href and rel go in unescaped; rel "self" with href "/x" gives </x>;rel="self".
        StringBuilder linkHeader = new StringBuilder().append('<').append(getHref()).append('>').append(";rel=\"")
                .append(getRel()).append('"');
        if (getLabel() != null) {
            // Embedded double quotes are backslash-escaped so the label cannot close the quoted
            // title early; label a"b gives ;title="a\"b".
            linkHeader.append(";title=\"").append(getLabel().replace("\"", "\\\"")).append('"');
        }
        return linkHeader.toString();
    }

    @Override
    public int hashCode() {
        // All four fields take part, matching equals, so links that differ only in name are
        // unequal and may hash differently.
        return Objects.hash(getRel(), getHref(), getLabel(), getName());
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        boolean result = false;
        if (obj instanceof ResourceLink) {
            ResourceLink compare = (ResourceLink) obj;
            result = Objects.equals(compare.getRel(), getRel()) && Objects.equals(compare.getHref(), getHref())
                    && Objects.equals(compare.getLabel(), getLabel()) && Objects.equals(compare.getName(), getName());
        }
        return result;
    }

    @Override
    public String toString() {
        // Null fields are left out of the text rather than printed as null.
        return MoreObjects.toStringHelper(getClass()).omitNullValues().add("rel", getRel()).add("href", getHref())
                .add("label", getLabel()).add("name", getName()).toString();
    }

    /**
     * Compares ResourceLinks by their label values. ResourceLinks with null labels are sorted to the beginning.
     */
    private static class ResourceLinkComparator implements Comparator<ResourceLink> {

        @Override
        public int compare(ResourceLink r1, ResourceLink r2) {
            // Non-null labels use String.compareTo, which is case-sensitive. A null label sorts
            // before any non-null label. A null ResourceLink throws NullPointerException.
            if (r1.getLabel() != null && r2.getLabel() != null) {
                return r1.getLabel().compareTo(r2.getLabel());
            } else if (r1.getLabel() == null && r2.getLabel() == null) {
                return 0;
            } else {
                if (r1.getLabel() != null) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }

    }

}

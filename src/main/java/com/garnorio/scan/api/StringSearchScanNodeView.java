/*
 * Immutable result for one scanned file, built by Jackson from uri, sha1 and matches. Construction
 * fails fast when any of the three is missing, and equality, hashing and the text form all use
 * those three values.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * This class concretely represents the general JSON format used to represent the results of a single file in a scan.
 * Is used by the StringSearchScanContainerView class
 */
public class StringSearchScanNodeView {

    private final String uri;

    private final String sha1;

    private final List<StringSearchMatchView> matches;

    @JsonCreator
    public StringSearchScanNodeView(@JsonProperty("uri") final String uri, @JsonProperty("sha1") final String sha1, @JsonProperty("matches") final List<StringSearchMatchView> matches) {
        // Each check throws NullPointerException with its message, so JSON lacking uri, sha1 or
        // matches cannot produce an instance; an empty matches list is accepted.
        this.uri = Objects.requireNonNull(uri, "Uri must be present");
        this.sha1 = Objects.requireNonNull(sha1, "Sha1 must be present");
        // The list is kept as given, so its order, and any later change to it, affect equals and
        // hashCode.
        this.matches = Objects.requireNonNull(matches, "String matches must be present");
    }

    public String getUri() {
        return uri;
    }

    public String getSha1() {
        return sha1;
    }

    public List<StringSearchMatchView> getMatches() {
        return matches;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getUri(), getSha1(), getMatches());
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof StringSearchScanNodeView) {
            final StringSearchScanNodeView other = (StringSearchScanNodeView) obj;
            // Matches are compared with List.equals, so the same matches in a different order make
            // two nodes unequal.
            return Objects.equals(this.getUri(), other.getUri()) && Objects.equals(this.getSha1(), other.getSha1()) && Objects.equals(this.getMatches(), other.getMatches());
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("uri", getUri()).add("sha1", getSha1()).add("matches", getMatches()).toString();
    }

}

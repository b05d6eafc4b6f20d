/*
 * Describes one scanned file in a string-search result: its uri, its sha1 and the matches found in
 * it, all required whether Jackson or a caller builds it. Equality, hashing and the text form all
 * use the same three fields, so two nodes built from identical values compare equal and hash
 * alike.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

public class StringSearchScanNodeView {
    private final String uri;
    private final String sha1;
    private final List<StringSearchMatchView> matches;

    @JsonCreator
    public StringSearchScanNodeView(@JsonProperty("uri") String uri, @JsonProperty("sha1") String sha1, @JsonProperty("matches") List<StringSearchMatchView> matches) {
        // A missing uri, sha1 or matches list throws a NullPointerException with the given
        // message, so the getters never return null.
        this.uri = Objects.requireNonNull(uri, "Uri must be present");
        this.sha1 = Objects.requireNonNull(sha1, "Sha1 must be present");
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
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof StringSearchScanNodeView) {
            final StringSearchScanNodeView matchView = (StringSearchScanNodeView) obj;
            // Matches are compared with the list's own equals, so both the order and each
            // StringSearchMatchView's equals decide the result.
            return Objects.equals(getUri(), matchView.getUri()) && Objects.equals(getSha1(), matchView.getSha1()) && Objects.equals(getMatches(), matchView.getMatches());
        }

        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("uri", getUri()).add("sha1", getSha1()).add("matches", getMatches()).toString();
    }
}

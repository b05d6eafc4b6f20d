/*
 * Wraps a list of match line spans read from JSON. equals and hashCode delegate to the list
 * itself, so element order matters, and a null list equals only another null list. The list is
 * stored as passed.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

public class MatchLines {

    private List<MatchLinesItem> matchLinesItems;

    @JsonCreator
    public MatchLines(@JsonProperty("matchLinesItems") List<MatchLinesItem> matchLinesItems) {
        this.matchLinesItems = matchLinesItems;
    }

    public List<MatchLinesItem> getMatchLinesItems() {
        return matchLinesItems;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getMatchLinesItems());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof MatchLines) {
            MatchLines view = (MatchLines) obj;
            return Objects.equals(getMatchLinesItems(), view.getMatchLinesItems());
        }

        return false;
    }

    @Override
    public String toString() {
        // The label printed is "matchLineItems", which differs slightly from the getter and JSON
        // name "matchLinesItems".
        return MoreObjects.toStringHelper(this).add("matchLineItems", getMatchLinesItems()).toString();
    }
}

/*
 * Wraps a list of matched line ranges read from JSON under matchLinesItems, stored as given and
 * possibly null. Equality and hashing delegate to the list, so two wrappers match when their lists
 * hold equal items in the same order.
 */
package com.garnorio.scan.tool.api;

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
        if (this == obj)
            return true;
        if (obj instanceof MatchLines) {
            MatchLines view = (MatchLines) obj;
            return Objects.equals(getMatchLinesItems(), view.getMatchLinesItems());
        }
        return false;
    }

    /**
     * The output key is matchLineItems, which differs from the JSON name.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("matchLineItems", getMatchLinesItems()).toString();
    }

}

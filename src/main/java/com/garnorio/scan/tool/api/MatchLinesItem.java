/*
 * Immutable span of matched text, given as a start line and offset and an end line and offset,
 * read from JSON as four ints. Equality, hashing and toString use all four numbers, so two spans
 * are equal only when every coordinate matches. The constructor stores any int values as given,
 * with no ordering or range check.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

public class MatchLinesItem {

    private final int startLine;
    private final int startOffset;
    private final int endLine;
    private final int endOffset;

    @JsonCreator
    public MatchLinesItem(@JsonProperty("startLine") int startLine,
            @JsonProperty("startOffset") int startOffset,
            @JsonProperty("endLine") int endLine,
            @JsonProperty("endOffset") int endOffset) {
        this.startLine = startLine;
        this.startOffset = startOffset;
        this.endLine = endLine;
        this.endOffset = endOffset;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndLine() {
        return endLine;
    }

    public int getEndOffset() {
        return endOffset;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getStartLine(), getStartOffset(), getEndLine(), getEndOffset());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof MatchLinesItem) {
            MatchLinesItem view = (MatchLinesItem) obj;
            // Objects.equals boxes each int and compares the values, giving the same result as ==;
            // for example, (3,0,5,12) equals another (3,0,5,12) but not (3,0,5,11).
            return Objects.equals(getStartLine(), view.getStartLine())
                    && Objects.equals(getStartOffset(), view.getStartOffset())
                    && Objects.equals(getEndLine(), view.getEndLine())
                    && Objects.equals(getEndOffset(), view.getEndOffset());
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("startLine", getStartLine())
                .add("startOffset", getStartOffset())
                .add("endLine", getEndLine())
                .add("endOffset", getEndOffset())
                .toString();
    }

}

/*
 * Wraps a list of UploadSourceNodeView entries, each a sha1 with text content, as a JSON body that
 * has a single nodes property.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class UploadSourceContainerView {

    private List<UploadSourceNodeView> nodes;

    /**
     * Jackson passes in the list as it reads it, and the list is stored without a copy; a JSON
     * body with no nodes property leaves the field null.
     */
    @JsonCreator
    public UploadSourceContainerView(@JsonProperty("nodes") final List<UploadSourceNodeView> nodes) {
        this.nodes = nodes;
    }

    public List<UploadSourceNodeView> getNodes() {
        return nodes;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getNodes());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof UploadSourceContainerView) {
            UploadSourceContainerView other = (UploadSourceContainerView) obj;
            // List equality depends on order, so two containers holding the same nodes in a
            // different order are unequal.
            return Objects.equals(getNodes(), other.getNodes());
        }
        return false;
    }

}

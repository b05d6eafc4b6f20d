/*
 * Carries a list of source nodes, each a sha1 with its content, for JSON binding, with equality
 * and hash taken from that list.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class UploadSourceContainerView {

    private List<UploadSourceNodeView> nodes;

    @JsonCreator
    public UploadSourceContainerView(@JsonProperty("nodes") List<UploadSourceNodeView> nodes) {
        // Kept as given, so list order matters for equals, and a null list stays null.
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
            final UploadSourceContainerView other = (UploadSourceContainerView) obj;
            return Objects.equals(getNodes(), other.getNodes());
        }
        return false;
    }
}

/*
 * Represents a tree of node signatures, each instance holding one signature and a list of child
 * trees, with constructor parameters named for the JSON properties node and children. The
 * constructor stores both references as given, leaving the annotated non-null constraints to bean
 * validation.
 */
package com.garnorio.kb.match.api;

import com.garnorio.core.validation.constraint.NoNullElement;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

public class NodeSignatureTree {

    private final NodeSignature node;
    private final List<NodeSignatureTree> children;

    public NodeSignatureTree(@NotNull @JsonProperty("node") NodeSignature node,
                             @NotNull @NoNullElement @JsonProperty("children") List<NodeSignatureTree> children) {
        this.node = node;
        this.children = children;
    }

    public NodeSignature getNode() {
        return this.node;
    }

    public List<NodeSignatureTree> getChildren() {
        return this.children;
    }
}

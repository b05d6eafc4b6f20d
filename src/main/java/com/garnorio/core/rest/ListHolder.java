package com.garnorio.core.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Wraps a list in a JSON object ({"items": [...]}) for REST requests and responses.
 */
public class ListHolder<T> {
    private final List<T> items;

    @JsonCreator
    public ListHolder(@JsonProperty("items") final List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }
}

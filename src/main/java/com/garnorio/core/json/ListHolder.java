package com.garnorio.core.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The list holder as the application API client reads it; same JSON as the REST one.
 */
public class ListHolder<T> extends com.garnorio.core.rest.ListHolder<T> {

    @JsonCreator
    public ListHolder(@JsonProperty("items") final List<T> items) {
        super(items);
    }
}

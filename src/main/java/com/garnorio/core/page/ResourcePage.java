package com.garnorio.core.page;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A page of REST resources as the web application returns it.
 */
public class ResourcePage<T> extends Page<T> {

    @JsonCreator
    public ResourcePage(@JsonProperty("totalCount") final int totalCount, @JsonProperty("items") final List<T> items) {
        super(totalCount, items);
    }
}

/*
 * Project read from JSON: its name, plus resource metadata taken from the "_meta" key. The
 * metadata field is marked JsonIgnore, while the creator still fills it from "_meta".
 */
package com.garnorio.scan.api;

import com.garnorio.core.app.api.ResourceMetadata;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ProjectView {

    @JsonProperty
    private final String name;

    @JsonIgnore
    private final ResourceMetadata resourceMetadata;

    @JsonCreator
    public ProjectView(@JsonProperty("name") String name, @JsonProperty("_meta") ResourceMetadata resourceMetadata) {
        this.resourceMetadata = resourceMetadata;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ResourceMetadata getResourceMetadata() {
        return resourceMetadata;
    }

}

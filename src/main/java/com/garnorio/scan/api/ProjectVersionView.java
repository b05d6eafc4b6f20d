/*
 * Project version read from JSON: the version name, plus resource metadata taken from the "_meta"
 * key. The metadata field is marked JsonIgnore, while the creator still fills it from "_meta".
 */
package com.garnorio.scan.api;

import com.garnorio.core.app.api.ResourceMetadata;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ProjectVersionView {

    @JsonProperty("versionName")
    private final String versionName;

    @JsonIgnore
    private final ResourceMetadata resourceMetadata;

    @JsonCreator
    public ProjectVersionView(@JsonProperty("versionName") String versionName, @JsonProperty("_meta") ResourceMetadata resourceMetadata) {
        this.resourceMetadata = resourceMetadata;
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }

    public ResourceMetadata getResourceMetadata() {
        return resourceMetadata;
    }

}

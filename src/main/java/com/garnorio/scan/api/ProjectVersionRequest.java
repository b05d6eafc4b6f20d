/*
 * Request body with a version name, phase, distribution and clone-from URL. The field annotations
 * and the creator use the same JSON keys, so reading and writing this class use matching names.
 * All values are stored as given and may be null.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ProjectVersionRequest {

    @JsonProperty("versionName")
    private final String versionName;

    @JsonProperty("phase")
    private final String phase;

    @JsonProperty("distribution")
    private final String distribution;

    @JsonProperty("cloneFromReleaseUrl")
    private final String cloneFromReleaseUrl;

    @JsonCreator
    public ProjectVersionRequest(@JsonProperty("versionName") String versionName,
            @JsonProperty("phase") String phase,
            @JsonProperty("distribution") String distribution,
            @JsonProperty("cloneFromReleaseUrl") String cloneFromReleaseUrl) {
        this.versionName = versionName;
        this.phase = phase;
        this.distribution = distribution;
        this.cloneFromReleaseUrl = cloneFromReleaseUrl;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getPhase() {
        return phase;
    }

    public String getDistribution() {
        return distribution;
    }

    public String getCloneFromReleaseUrl() {
        return cloneFromReleaseUrl;
    }

}

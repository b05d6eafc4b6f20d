/*
 * Holds one expected match for a test: the project, kbRelease and channelRelease UUIDs plus an
 * external id, built from JSON through the annotated constructor.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class TFExpectedMatch {

    /**
     * These fields are package-private and set only by the constructor.
     */
    UUID projectUuid;
    UUID kbReleaseUuid;
    UUID channelReleaseUuid;
    String externalId;

    @JsonCreator
    public TFExpectedMatch(@JsonProperty("projectUuid") UUID projectUuid, @JsonProperty("kbReleaseUuid") UUID kbReleaseUuid,
        @JsonProperty("channelReleaseUuid") UUID channelReleaseUuid,
        @JsonProperty("externalId") String externalId) {
        this.projectUuid = projectUuid;
        this.kbReleaseUuid = kbReleaseUuid;
        this.channelReleaseUuid = channelReleaseUuid;
        this.externalId = externalId;

    }

    @Override
    public String toString() {
        // Calls toString on each UUID, so all three must be non-null; the output looks like ('ext'
        // - projectUuid: <uuid>, kbReleaseUuid: <uuid>, channelReleaseUuid: <uuid>).
        return "('" + externalId + "' - projectUuid: " + projectUuid.toString() + ", kbReleaseUuid: " + kbReleaseUuid.toString()
        + ", channelReleaseUuid: " + channelReleaseUuid.toString() + ")";
    }

    public UUID getProjectUuid() {
        return projectUuid;
    }

    public UUID getKbReleaseUuid() {
        return kbReleaseUuid;
    }

    public UUID getChannelReleaseUuid() {
        return channelReleaseUuid;
    }

    public String getExternalId() {
        return externalId;
    }
}

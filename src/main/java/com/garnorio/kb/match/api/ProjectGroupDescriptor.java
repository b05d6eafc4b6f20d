/*
 * Extends ProjectDescriptor with a project identifier and a project-group identifier that are not
 * part of the JSON creator and are filled only through setters. Jackson builds instances through
 * the annotated constructor, which hands the five required properties straight to the superclass.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.NotNull;

public class ProjectGroupDescriptor extends ProjectDescriptor {
    private Long projectIdentifier;
    private Long projectGroupIdentifier;

    /**
     * Leaves both identifiers null until their setters are called.
     */
    public ProjectGroupDescriptor() {
        super();
    }

    @JsonCreator
    public ProjectGroupDescriptor(
            @NotNull @JsonProperty("projectId") final UUID projectId,
            @NotNull @JsonProperty("releaseSet") final Set<UUID> releaseSet,
            @NotNull @JsonProperty("pathComponentHashCount") final Map<String, Integer> pathComponentHashCount,
            @NotNull @JsonProperty("sigWithFilesMap") final Map<String, SigWithFilePathData> sigWithFilesMap,
            @NotNull @JsonProperty("scanMatchNodeSet") final Map<String, Set<Long>> scanMatchNodeSet) {
        // Only forwards to the superclass; projectIdentifier and projectGroupIdentifier stay null
        // here.
        super(projectId, releaseSet, pathComponentHashCount, sigWithFilesMap, scanMatchNodeSet);
    }

    public Long getProjectIdentifier() {
        return projectIdentifier;
    }

    public void setProjectIdentifier(Long projectIdentifier) {
        this.projectIdentifier = projectIdentifier;
    }

    public Long getProjectGroupIdentifier() {
        return projectGroupIdentifier;
    }

    public void setProjectGroupIdentifier(Long projectGroupIdentifier) {
        this.projectGroupIdentifier = projectGroupIdentifier;
    }

    @Override
    public String toString() {
        // The result is the superclass text followed directly by this helper's output, with no
        // separator; null identifiers are omitted, so with both unset it ends in
        // "ProjectGroupDescriptor{}".
        StringBuilder builder = new StringBuilder(super.toString());
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this).omitNullValues()
                .add("projectIdentifier", projectIdentifier)
                .add("projectGroupIdentifier", projectGroupIdentifier);

        builder.append(toStringHelper.toString());

        return builder.toString();
    }
}

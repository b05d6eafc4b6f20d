package com.garnorio.bdio2.model;

import javax.annotation.Nullable;

/**
 * A version of a project, made of the files starting at its base.
 */
public final class Project extends BdioObject {
    private static final long serialVersionUID = 1L;

    public Project(String id) {
        super(id, "Project");
    }

    public Project name(@Nullable String name) {
        set("name", name);
        return this;
    }

    public Project version(@Nullable String version) {
        set("version", version);
        return this;
    }

    /** The file the project starts from. */
    public Project base(@Nullable File base) {
        set("base", base != null ? base.id() : null);
        return this;
    }
}

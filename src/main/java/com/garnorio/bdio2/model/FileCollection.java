package com.garnorio.bdio2.model;

import javax.annotation.Nullable;

/**
 * A collection of files, such as the folder a scan started from.
 */
public final class FileCollection extends BdioObject {
    private static final long serialVersionUID = 1L;

    public FileCollection(String id) {
        super(id, "FileCollection");
    }

    /** The file the collection starts from. */
    public FileCollection base(@Nullable File base) {
        set("base", base != null ? base.id() : null);
        return this;
    }
}

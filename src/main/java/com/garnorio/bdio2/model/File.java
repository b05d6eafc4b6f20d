/*
 * Builds a File node as a map of BDIO properties. The constructor fixes its "@id" and type. Each
 * setter stores one property under its term, or removes it when given null, then returns the same
 * object so calls can be chained in any order. A later call to the same setter replaces the
 * earlier value.
 */
package com.garnorio.bdio2.model;

import com.garnorio.common.value.Digest;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A file, directory or archive of a scan.
 */
public final class File extends BdioObject {
    private static final long serialVersionUID = 1L;

    public File(String id) {
        super(id, "File");
    }

    /**
     * Like the other setters, passing null removes "parentId" from the map instead of storing a
     * null entry.
     */
    public File parentId(@Nullable Long parentId) {
        set("parentId", parentId);
        return this;
    }

    public File uri(@Nullable String uri) {
        set("uri", uri);
        return this;
    }

    public File archiveContext(@Nullable String archiveContext) {
        set("archiveContext", archiveContext);
        return this;
    }

    public File path(@Nullable String path) {
        set("path", path);
        return this;
    }

    public File nodeName(@Nullable String nodeName) {
        set("nodeName", nodeName);
        return this;
    }

    public File byteCount(@Nullable Long byteCount) {
        set("byteCount", byteCount);
        return this;
    }

    public File fileSystemType(@Nullable String fileSystemType) {
        set("fileSystemType", fileSystemType);
        return this;
    }

    public File distanceFromRoot(@Nullable Long distanceFromRoot) {
        set("distanceFromRoot", distanceFromRoot);
        return this;
    }

    public File distanceFromInnerRoot(@Nullable Long distanceFromInnerRoot) {
        set("distanceFromInnerRoot", distanceFromInnerRoot);
        return this;
    }

    public File shallowDirectoryCount(@Nullable Long shallowDirectoryCount) {
        set("shallowDirectoryCount", shallowDirectoryCount);
        return this;
    }

    public File deepDirectoryCount(@Nullable Long deepDirectoryCount) {
        set("deepDirectoryCount", deepDirectoryCount);
        return this;
    }

    public File deepFileCount(@Nullable Long deepFileCount) {
        set("deepFileCount", deepFileCount);
        return this;
    }

    /** The digests of the content, written "algorithm:value". */
    public File fingerprint(@Nullable List<Digest> fingerprint) {
        set("fingerprint", fingerprint != null ? fingerprint.stream().map(Digest::toString).collect(Collectors.toList()) : null);
        // The digests are converted to strings before they are stored: algorithm "sha1" with value
        // "abc" becomes "sha1:abc". A null list removes the property, while an empty list stores
        // an empty list.
        return this;
    }
}

/*
 * Holds one file node's values in final fields, set once by the constructor and read only through
 * the getters. ProtobufBdioWriter.encode reads each getter and writes the values as protobuf
 * fields 1 to 14 in getter order, so this class and that method must change together.
 */
package com.garnorio.bdio.proto.api;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * A file, directory or archive of a scan as written by the protobuf BDIO writer.
 */
public final class BdioFileNode {
    /**
     * Written as field 1 by writeInt64 with no null check, so id, parentId and size are always
     * present in the encoded message, even when zero.
     */
    private final long id;
    private final long parentId;
    private final String name;
    private final String fileSystemType;
    /**
     * The five nullable counts and distances go through writeLong, which leaves the field out when
     * null; a zero value is still written.
     */
    @Nullable
    private final Long shallowDirectoryCount;
    @Nullable
    private final Long deepDirectoryCount;
    @Nullable
    private final Long deepFileCount;
    @Nullable
    private final Long distanceFromRoot;
    @Nullable
    private final Long distanceFromInnerRoot;
    private final String path;
    private final String archiveContext;
    private final String uri;
    private final long size;
    /**
     * Stored as passed, not copied. The writer iterates its entries and writes each pair as a
     * nested message (key as field 1, value as field 2) under field 14, so it must not be null,
     * and an empty map adds no field 14.
     */
    private final Map<String, String> signatures;

    public BdioFileNode(long id, long parentId, String name, String fileSystemType, @Nullable Long shallowDirectoryCount,
            @Nullable Long deepDirectoryCount, @Nullable Long deepFileCount, @Nullable Long distanceFromRoot,
            @Nullable Long distanceFromInnerRoot, String path, String archiveContext, String uri, long size,
            Map<String, String> signatures) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.fileSystemType = fileSystemType;
        this.shallowDirectoryCount = shallowDirectoryCount;
        this.deepDirectoryCount = deepDirectoryCount;
        this.deepFileCount = deepFileCount;
        this.distanceFromRoot = distanceFromRoot;
        this.distanceFromInnerRoot = distanceFromInnerRoot;
        this.path = path;
        this.archiveContext = archiveContext;
        this.uri = uri;
        this.size = size;
        this.signatures = signatures;
    }

    public long getId() {
        return id;
    }

    public long getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getFileSystemType() {
        return fileSystemType;
    }

    @Nullable
    public Long getShallowDirectoryCount() {
        return shallowDirectoryCount;
    }

    @Nullable
    public Long getDeepDirectoryCount() {
        return deepDirectoryCount;
    }

    @Nullable
    public Long getDeepFileCount() {
        return deepFileCount;
    }

    @Nullable
    public Long getDistanceFromRoot() {
        return distanceFromRoot;
    }

    @Nullable
    public Long getDistanceFromInnerRoot() {
        return distanceFromInnerRoot;
    }

    public String getPath() {
        return path;
    }

    public String getArchiveContext() {
        return archiveContext;
    }

    public String getUri() {
        return uri;
    }

    public long getSize() {
        return size;
    }

    public Map<String, String> getSignatures() {
        return signatures;
    }
}

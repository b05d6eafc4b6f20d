package com.garnorio.scan.scanner.impl;

import com.garnorio.scan.processor.api.NodeType;
import com.google.common.base.Objects;

import java.net.URI;
import java.nio.file.Path;

import org.springframework.util.Assert;

/**
 * This object is not the same as ScanNode
 *
 */
public class Node {
    private final Path path;
    private final NodeType type;
    private final Node parent;
    private final URI archiveUri;

    public Node(final Path path, final NodeType type, final Node parent, final URI archiveUri) {
        Assert.notNull(path);
        Assert.notNull(type);

        this.path = path;
        this.type = type;
        this.parent = parent;
        this.archiveUri = archiveUri;
    }

    public Path getPath() {
        return path;
    }

    public NodeType getType() {
        return type;
    }

    public Node getParent() {
        return parent;
    }

    public boolean isFile() {
        return NodeType.FILE.equals(type);
    }

    public boolean isArchive() {
        return NodeType.ARCHIVE.equals(type);
    }

    public boolean isDirectory() {
        return NodeType.DIRECTORY.equals(type);
    }

    public URI getArchiveUri() {
        return archiveUri;
    }

    /**
     * This method is for finding the first node in the parent chain, starting with this one, which has a non-null context uri, which is the URI of the archive, or jar file.
     */
    public URI getChainedArchiveUri() {
        if (archiveUri != null) {
            return archiveUri;
        } else {
            if (parent == null) {
                return null;
            }
            return parent.getChainedArchiveUri();
        }
    }

    @Override
    public String toString() {
        // The parent chain is printed recursively, so deep trees give long strings.
        return Objects.toStringHelper(this)//
                .omitNullValues()//
                .add("path", path)//
                .add("type", type)//
                .add("parent", parent)//
                .add("archiveUri", archiveUri)//
                .toString();
    }
}

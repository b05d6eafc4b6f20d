/*
 * Describes one file or directory node found by a signature-generation scan. It records its own id
 * and the id of its parent, its uri, archive context, path and name, its sizes and node type, and
 * two distances that are counted from a root and from an inner root. It also holds directory and
 * file counts and a map from signature type to signature value. The constructor stores every
 * argument unchecked. equals and hashCode both cover all fifteen fields through the getters, so
 * they stay consistent with each other.
 */
package com.garnorio.scan.fsscanner.api;

import com.garnorio.scan.tool.api.ClientSignatureType;
import com.garnorio.scan.tool.api.NodeType;

import java.util.Map;
import java.util.Objects;

public class SigGenScanNode {
    private final int id;
    private final int parentId; // The ID of the parent
    private final String uri;
    private final String archiveContext;
    private final String path;
    private final String name; // The file or directory name
    /**
     * Size and deep size are boxed Longs and may be null, unlike the int distance and count
     * fields, which always hold a value.
     */
    private final Long size;
    private final Long deepSize;
    private final NodeType type;
    private final int distanceFromRoot;
    private final int distanceFromInnerRoot;
    private final int shallowDirectoryCount;
    private final int deepDirectoryCount;
    private final int deepFileCount;
    /**
     * Stored as passed, not copied. Changing the map after the node has been put in a hash-based
     * collection changes its hashCode and equality.
     */
    private final Map<ClientSignatureType, String> signatures; // Map of signature type to signature values

    /**
     * Performs no validation: null strings, null type and null signatures are all stored as given.
     */
    public SigGenScanNode(int id, int parentId, String uri, String archiveContext, String path, String name, Long size, Long deepSize, NodeType type, int distanceFromRoot, int distanceFromInnerRoot,
            int shallowDirectoryCount, int deepDirectoryCount, int deepFileCount, Map<ClientSignatureType, String> signatures) {
        this.id = id;
        this.parentId = parentId;
        this.uri = uri;
        this.archiveContext = archiveContext;
        this.path = path;
        this.name = name;
        this.size = size;
        this.deepSize = deepSize;
        this.type = type;
        this.distanceFromRoot = distanceFromRoot;
        this.distanceFromInnerRoot = distanceFromInnerRoot;
        this.shallowDirectoryCount = shallowDirectoryCount;
        this.deepDirectoryCount = deepDirectoryCount;
        this.deepFileCount = deepFileCount;
        this.signatures = signatures;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public String getUri() {
        return uri;
    }

    public String getArchiveContext() {
        return archiveContext;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public Long getSize() {
        return size;
    }

    public Long getDeepSize() {
        return deepSize;
    }

    public NodeType getType() {
        return type;
    }

    /**
     * Returns the int field boxed, so this getter and the other Integer getters below never return
     * null.
     */
    public Integer getDistanceFromRoot() {
        return distanceFromRoot;
    }

    public Integer getDistanceFromInnerRoot() {
        return distanceFromInnerRoot;
    }

    public Integer getShallowDirectoryCount() {
        return shallowDirectoryCount;
    }

    public Integer getDeepDirectoryCount() {
        return deepDirectoryCount;
    }

    public Integer getDeepFileCount() {
        return deepFileCount;
    }

    public Map<ClientSignatureType, String> getSignatures() {
        return signatures;
    }

    @Override
    public int hashCode() {
        // Boxes the int fields and hashes all fifteen values in order. Null uri, path, sizes or
        // signatures hash as zero, so nodes with missing values still hash without error.
        return Objects.hash(getId(), getParentId(), getUri(), getArchiveContext(), getPath(), getName(), getSize(), getDeepSize(), getType(), getDistanceFromRoot(), getDistanceFromInnerRoot(), getShallowDirectoryCount(),
                getDeepDirectoryCount(), getDeepFileCount(), getSignatures());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Uses instanceof, so an instance of a subclass can compare equal to a plain
        // SigGenScanNode.
        if (obj instanceof SigGenScanNode) {
            SigGenScanNode other = (SigGenScanNode) obj;
            // Objects.equals compares the boxed ints by value and treats two nulls as equal. The
            // signature maps compare by content, so two maps holding the same entries in a
            // different insertion order still match.
            return Objects.equals(getId(), other.getId()) && Objects.equals(getParentId(), other.getParentId()) && Objects.equals(getUri(), other.getUri()) && Objects.equals(getArchiveContext(),
                    other.getArchiveContext()) && Objects.equals(getPath(), other.getPath()) && Objects.equals(getName(), other.getName()) && Objects.equals(getSize(), other.getSize()) && Objects.equals(getDeepSize(),
                            other.getDeepSize()) && Objects.equals(getType(), other.getType()) && Objects.equals(getDistanceFromRoot(), other.getDistanceFromRoot())
                    && Objects.equals(getDistanceFromInnerRoot(), other.getDistanceFromInnerRoot()) && Objects.equals(getShallowDirectoryCount(), other.getShallowDirectoryCount()) && Objects.equals(getDeepDirectoryCount(),
                            other.getDeepDirectoryCount()) && Objects.equals(getDeepFileCount(), other.getDeepFileCount()) && Objects.equals(getSignatures(), other.getSignatures());
        }

        return false;
    }
}

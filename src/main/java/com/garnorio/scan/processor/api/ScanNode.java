/*
 * Carries one scanned file, directory, archive or placeholder as a client reported it. Each node
 * is linked to its parent through client-generated ids. Jackson builds it through the annotated
 * constructor. All fields are final, and the signature map is exposed only through a read-only
 * view. Hash lookups go through getSignatureHash, which returns null for any signature type the
 * client did not send.
 */
package com.garnorio.scan.processor.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.util.Collections;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Immutable representation of scan file information sent from the client.
 *
 */
public class ScanNode {

    /** Client-generated node id. */
    private final Long id;

    /** Client-generated node parent id, if one exists. */
    private final Long parentId;

    private final NodeType type;

    /** In case of archive, base archive name. Otherwise filename. */
    private final String name;

    /** In case of archive, archive-internal path. Otherwise absolute path. */
    private final String path;

    /** File size in bytes. */
    private final long size;

    /** In case of archive, link to archive file, under filestore root. */
    private final String archiveUri;

    private final DateTime createdOn;

    private final DateTime lastModifiedOn;

    /** Signatures calculated by client for requested hashFunctions. */
    private final Map<ClientSignatureType, String> clientSignatures;

    /**
     * Note the parameter order: lastModifiedOn comes before createdOn, the reverse of the field
     * order. Also, the signature map binds to the JSON property named signatures rather than
     * clientSignatures.
     */
    public ScanNode(
            @JsonProperty("id") Long id,
            @JsonProperty("parentId") Long parentId,
            @JsonProperty("type") NodeType type,
            @JsonProperty("name") String name,
            @JsonProperty("path") String path,
            @JsonProperty("size") long size,
            @JsonProperty("archiveUri") String archiveUri,
            @JsonProperty("lastModifiedOn") DateTime lastModifiedOn,
            @JsonProperty("createdOn") DateTime createdOn,
            @JsonProperty("signatures") Map<ClientSignatureType, String> clientSignatures) {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        this.name = name;
        this.path = path;
        this.size = size;
        this.archiveUri = archiveUri;
        this.lastModifiedOn = lastModifiedOn;
        this.createdOn = createdOn;
        // A null map becomes an empty one, so lookups and toString never meet null. Otherwise the
        // caller's map is wrapped in a read-only view, so any later changes the caller makes to it
        // still show through.
        this.clientSignatures = clientSignatures == null ? Collections.EMPTY_MAP : Collections.unmodifiableMap(clientSignatures);
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public NodeType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getArchiveUri() {
        return archiveUri;
    }

    public DateTime getLastModifiedOn() {
        return lastModifiedOn;
    }

    public DateTime getCreatedOn() {
        return createdOn;
    }

    public Map<ClientSignatureType, String> getSignatures() {
        return clientSignatures;
    }

    @JsonIgnore
    public String getSignatureHash(ClientSignatureType clientSignatureType) {
        // Returns null when the client sent no hash of that type; for example, a node with only
        // FILE_SHA1 gives null for FILE_MD5.
        return clientSignatures.get(clientSignatureType);
    }

    @Override
    public String toString() {
        // Prints both hashes by lookup, showing null for any type the node lacks.
        return Objects.toStringHelper(this)
                .add("id", id)
                .add("path", path)
                .add("parentId", parentId)
                .add("type", type)
                .add("name", name)
                .add("size", size)
                .add("archiveUri", archiveUri)
                .add("clientSignatures.size", clientSignatures.size())
                .add("sha1", getSignatureHash(ClientSignatureType.FILE_SHA1))
                .add("md5", getSignatureHash(ClientSignatureType.FILE_MD5))
                .add("modifiedOn", lastModifiedOn)
                .add("createdOn", createdOn)
                .toString();
    }
}

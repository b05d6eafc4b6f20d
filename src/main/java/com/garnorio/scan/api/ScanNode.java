/*
 * Describes one scanned entry: its id and parent id, type, name, path, size, URIs, timestamps and
 * a map of signature hashes keyed by signature type. Jackson builds it through the annotated
 * constructor. Only id and parentId can change afterwards, and the signature map is exposed
 * read-only.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garnorio.scan.tool.api.ClientSignatureType;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.Map;

import org.joda.time.DateTime;

public class ScanNode {

    /**
     * id and parentId are the only non-final fields; either may be null and both can be set after
     * construction.
     */
    private Long id;
    private Long parentId;
    private final NodeType type;
    private final String name;
    private final String path;
    private final long size;
    private final String archiveUri;
    private final String uri;
    private final DateTime createdOn;
    private final DateTime lastModifiedOn;
    private final Map<ClientSignatureType, String> clientSignatures;

    /**
     * The JSON property signatures feeds clientSignatures, and getSignatures writes it back under
     * the same name.
     */
    public ScanNode(@JsonProperty("id") final Long id, @JsonProperty("parentId") final Long parentId, @JsonProperty("type") final NodeType type, @JsonProperty("name") final String name,
            @JsonProperty("path") final String path, @JsonProperty("size") final long size, @JsonProperty("archiveUri") final String archiveUri, @JsonProperty("uri") final String uri,
            @JsonProperty("lastModifiedOn") final DateTime lastModifiedOn, @JsonProperty("createdOn") final DateTime createdOn, @JsonProperty("signatures") final Map<ClientSignatureType, String> clientSignatures) {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        this.name = name;
        this.path = path;
        this.size = size;
        this.archiveUri = archiveUri;
        this.uri = uri;
        this.lastModifiedOn = lastModifiedOn;
        this.createdOn = createdOn;
        // A null map becomes an empty one; otherwise the map is wrapped as an unmodifiable view,
        // so callers cannot change it through this node, but changes to the caller's own map still
        // show.
        this.clientSignatures = clientSignatures == null ? Collections.<ClientSignatureType, String> emptyMap() : Collections.unmodifiableMap(clientSignatures);
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setParentId(final Long parentId) {
        this.parentId = parentId;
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

    public String getUri() {
        return uri;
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

    /**
     * Returns null when no hash is stored for the given type; JsonIgnore keeps this lookup out of
     * the JSON.
     */
    @JsonIgnore
    public String getSignatureHash(final ClientSignatureType clientSignatureType) {
        return clientSignatures.get(clientSignatureType);
    }

    /**
     * Prints the SHA-1 and MD5 hashes, as null when absent, while other signature types appear
     * only in the count.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("path", path).add("parentId", parentId).add("type", type).add("name", name).add("size", size).add("archiveUri", archiveUri)
                .add("uri", uri).add("clientSignatures.size", clientSignatures.size()).add("sha1", getSignatureHash(ClientSignatureType.FILE_SHA1)).add("md5",
                        getSignatureHash(ClientSignatureType.FILE_MD5)).add("modifiedOn", lastModifiedOn).add("createdOn", createdOn).toString();
    }
}

/*
 * Describes one entry found by a scan, which may be a file, a directory, an archive or a
 * placeholder. Entries link to their parent through parentId. Each node also carries its size,
 * path, archive URI, timestamps and hashes keyed by ClientSignatureType. All fields are final, and
 * the signature map is exposed only as a read-only view.
 */
package com.garnorio.scan.scanner.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.util.Collections;
import java.util.Map;

import org.joda.time.DateTime;

public class ScanNode {

    private final Long id;
    private final Long parentId;
    private final NodeType type;
    private final String name;
    private final String path;
    private final long size;
    private final String archiveUri;
    private final DateTime createdOn;
    private final DateTime lastModifiedOn;
    private final Map<ClientSignatureType, String> clientSignatures;

    /**
     * The map arrives under the JSON name "signatures". lastModifiedOn comes before createdOn in
     * the parameter order, which callers using this constructor directly must follow.
     */
    public ScanNode(@JsonProperty("id") Long id, @JsonProperty("parentId") Long parentId, @JsonProperty("type") NodeType type, @JsonProperty("name") String name,
            @JsonProperty("path") String path, @JsonProperty("size") long size, @JsonProperty("archiveUri") String archiveUri, @JsonProperty("lastModifiedOn") DateTime lastModifiedOn,
            @JsonProperty("createdOn") DateTime createdOn, @JsonProperty("signatures") Map<ClientSignatureType, String> clientSignatures) {
        super();
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        this.name = name;
        this.path = path;
        this.size = size;
        this.archiveUri = archiveUri;
        this.lastModifiedOn = lastModifiedOn;
        this.createdOn = createdOn;
        // A null map becomes an empty map. A non-null map is wrapped as a read-only view, so later
        // changes to the caller's map still show through.
        this.clientSignatures = clientSignatures == null ? Collections.<ClientSignatureType, String> emptyMap() : Collections.unmodifiableMap(clientSignatures);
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
        return clientSignatures.get(clientSignatureType);
    }

    /**
     * Shows the SHA-1 and MD5 hashes by name, while FILE_CLEAN_SHA1 appears only in the signature
     * count.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("id", id).add("path", path).add("parentId", parentId).add("type", type).add("name", name).add("size", size).add("archiveUri", archiveUri)
                .add("clientSignatures.size", clientSignatures.size()).add("sha1", getSignatureHash(ClientSignatureType.FILE_SHA1)).add("md5", getSignatureHash(ClientSignatureType.FILE_MD5))
                .add("modifiedOn", lastModifiedOn).add("createdOn", createdOn).toString();
    }

}

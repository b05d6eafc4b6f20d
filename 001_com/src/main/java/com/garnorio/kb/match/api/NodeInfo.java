/*
 * Carries one matched knowledge-base node as returned in a best-match response: its identifiers,
 * path and depth, count and size metrics, rank, project and forge details, and signatures. Jackson
 * builds it through the annotated constructor, which wraps the two channel values in Guava
 * Optionals and copies the signature map into an immutable map, so getters hand back stored values
 * unchanged. Only the authoritated flag can change after construction. Equality treats two
 * instances as the same node when nodeId, releaseId and downloadReleaseId all match, while the
 * hash uses nodeId alone.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.telnovia.blackduck.common.api.SignatureType;

import java.util.Map;
import java.util.UUID;

/**
 * Node Information added to the response of a best match request. This Node data
 * is used to decide which Node to return as a Match, and hence as scan evidence.
 *
 */
public class NodeInfo {

	private final Long nodeId;

	private final UUID releaseId;

	/**
	 * Never null after construction: a missing channel release id is stored as Optional.absent().
	 */
	private final Optional<UUID> channelReleaseId;

	private final UUID projectId;

	private final Long projectIdentifier;

	private final Long projectGroupIdentifier;

	private final UUID downloadReleaseId;

	private final Long scanId;

	private final String path;

	private final int distanceFromRoot;

	private final int distanceFromInnerRoot;

	private final long downloadDeepFileCount;

	private final long downloadDeepSha1Count;

	private final long size;

	private final long directoryCount;

	private final long fileCount;

	private final long sha1Count;

	private final long versionCount;

	private final double totalRank;

	private final String archiveContext;

	/**
	 * Immutable copy, or an empty map when none was given, so callers can read it without a null
	 * check.
	 */
	private final Map<SignatureType, String> signatures;

	/**
	 * The only mutable field. It starts false, changes only through setAuthoritated, and is
	 * ignored by equals and hashCode, so setting it does not move an instance within a hash-based
	 * collection.
	 */
	private boolean authoritated = false;

	private final String forgeId;
	private final String forgeTypeId; // may be null

	private final String forgeName;
	private final String projectName;
	/**
	 * Filled from the JSON property "version", not "releaseVersion".
	 */
	private final String releaseVersion;
	private final Optional<String> channelVersion;
	private final String miscellaneous;

	@JsonCreator
	public NodeInfo(@JsonProperty("nodeId") final Long nodeId, //
	        @JsonProperty("releaseId") final UUID releaseId, //
	        @JsonProperty("channelReleaseId") final UUID channelReleaseId, //
	        @JsonProperty("downloadReleaseId") final UUID downloadReleaseId, //
	        @JsonProperty("scanId") final Long scanId, //
	        @JsonProperty("path") final String path, //
	        @JsonProperty("distanceFromRoot") final int distanceFromRoot, //
	        @JsonProperty("distanceFromInnerRoot") final int distanceFromInnerRoot, //
	        @JsonProperty("downloadDeepFileCount") final long downloadDeepFileCount, //
	        @JsonProperty("downloadDeepSha1Count") final long downloadDeepSha1Count, //
	        @JsonProperty("archiveContext") final String archiveContext, //
	        @JsonProperty("signatures") final Map<SignatureType, String> signatures,
	        @JsonProperty("forgeId") final String forgeId, //
	        @JsonProperty("forgeName") final String forgeName, //
	        @JsonProperty("forgeTypeId") final String forgeTypeIdString, //
	        @JsonProperty("projectName") final String projectName, //
	        @JsonProperty("projectId") final UUID projectId, //
	        @JsonProperty("projectIdentifier") final Long projectIdentifier, //
	        @JsonProperty("projectGroupIdentifier") final Long projectGroupIdentifier, //
	        @JsonProperty("version") final String releaseVersion,
	        @JsonProperty("channelVersion") final String channelVersion,
	        @JsonProperty("versionCount") final Long versionCount, @JsonProperty("totalRank") final double totalRank, //
	        @JsonProperty("size") final long size, //
	        @JsonProperty("directoryCount") final long directoryCount, //
	        @JsonProperty("fileCount") final long fileCount, //
	        @JsonProperty("sha1Count") final long sha1Count, //
	        @JsonProperty("miscellaneous") final String miscellaneous) {
		super();
		this.nodeId = nodeId;
		this.releaseId = releaseId;
		// Optional.fromNullable turns a null channelReleaseId into absent rather than storing
		// null.
		this.channelReleaseId = Optional.fromNullable(channelReleaseId);
		this.downloadReleaseId = downloadReleaseId;
		this.scanId = scanId;
		this.path = path;
		this.distanceFromRoot = distanceFromRoot;
		this.distanceFromInnerRoot = distanceFromInnerRoot;
		this.downloadDeepFileCount = downloadDeepFileCount;
		this.downloadDeepSha1Count = downloadDeepSha1Count;
		this.size = size;
		this.directoryCount = directoryCount;
		this.fileCount = fileCount;
		this.sha1Count = sha1Count;
		// The boxed Long is unboxed into a primitive field, so a null or missing versionCount
		// throws NullPointerException here.
		this.versionCount = versionCount;
		this.totalRank = totalRank;
		this.archiveContext = archiveContext;
		// ImmutableMap.copyOf takes a snapshot, so later changes to the caller's map are not seen.
		// It throws NullPointerException on any null key or value.
		this.signatures = (signatures != null) ? ImmutableMap.copyOf(signatures) : ImmutableMap.of();
		this.forgeId = forgeId;
		this.forgeName = forgeName;
		this.forgeTypeId = forgeTypeIdString;
		this.projectName = projectName;
		this.projectId = projectId;
		this.projectIdentifier = projectIdentifier;
		this.projectGroupIdentifier = projectGroupIdentifier;
		this.releaseVersion = releaseVersion;
		// Same wrapping as channelReleaseId: a null channelVersion becomes absent.
		this.channelVersion = Optional.fromNullable(channelVersion);
		this.miscellaneous = miscellaneous;
	}

	public Long getNodeId() {
		return this.nodeId;
	}

	public UUID getReleaseId() {
		return this.releaseId;
	}

	public Optional<UUID> getChannelReleaseId() {
		return this.channelReleaseId;
	}

	public Optional<String> getChannelVersion() {
		return this.channelVersion;
	}

	public UUID getDownloadReleaseId() {
		return this.downloadReleaseId;
	}

	public Long getScanId() {
		return this.scanId;
	}

	public String getPath() {
		return this.path;
	}

	public int getDistanceFromRoot() {
		return this.distanceFromRoot;
	}

	public int getDistanceFromInnerRoot() {
		return this.distanceFromInnerRoot;
	}

	public long getDownloadDeepFileCount() {
		return this.downloadDeepFileCount;
	}

	public long getDownloadDeepSha1Count() {
		return this.downloadDeepSha1Count;
	}

	public long getSize() {
		return this.size;
	}

	public long getDirectoryCount() {
		return this.directoryCount;
	}

	public long getFileCount() {
		return this.fileCount;
	}

	public long getSha1Count() {
		return this.sha1Count;
	}

	public String getForgeId() {
		return this.forgeId;
	}

	public String getForgeTypeId() {
		return this.forgeTypeId;
	}

	public String getForgeName() {
		return this.forgeName;
	}

	public String getProjectName() {
		return this.projectName;
	}

	public UUID getProjectId() {
		return this.projectId;
	}

	public Long getProjectIdentifier() {
		return this.projectIdentifier;
	}

	public Long getProjectGroupIdentifier() {
		return this.projectGroupIdentifier;
	}

	public long getVersionCount() {
		return this.versionCount;
	}

	public double getTotalRank() {
		return this.totalRank;
	}

	public String getReleaseVersion() {
		return this.releaseVersion;
	}

	public String getMiscellaneous() {
		return this.miscellaneous;
	}

	public String getArchiveContext() {
		return this.archiveContext;
	}

	public Map<SignatureType, String> getSignatures() {
		return this.signatures;
	}

	public boolean isAuthoritated() {
		return this.authoritated;
	}

	public void setAuthoritated(final boolean authoritated) {
		this.authoritated = authoritated;
	}

	@Override
	public boolean equals(final Object o) {
		// Identity shortcut, which also covers comparing an instance with itself.
		if (o == this) {
			return true;
		}
		// instanceof is false for null, so equals(null) returns false without reaching
		// isSimilarTo.
		if (!(o instanceof NodeInfo)) {
			return false;
		}
		return this.isSimilarTo((NodeInfo) o);
	}

	/**
	 * This instance's nodeId, releaseId and downloadReleaseId must be non-null, or the call
	 * throws. The other instance's values may be null, and a null there simply gives false.
	 * Example: two nodes with nodeId 7 and the same releaseId but different downloadReleaseIds are
	 * unequal, yet both hash from 7.
	 */
	private boolean isSimilarTo(final NodeInfo o) {
		return this.nodeId.equals(o.getNodeId()) && this.releaseId.equals(o.getReleaseId())
		        && this.downloadReleaseId.equals(o.getDownloadReleaseId());
	}

	/**
	 * Hashing only nodeId stays consistent with equals, because equal instances always share a
	 * nodeId. Instances for the same node in different releases collide on purpose. A null nodeId
	 * throws.
	 */
	@Override
	public int hashCode() {
		return this.getNodeId().hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Prints only a subset of the state. scanId, fileCount, sha1Count, versionCount,
		// totalRank, signatures, the forge fields and miscellaneous are not shown, and null-valued
		// fields are dropped.
		return MoreObjects.toStringHelper(this).omitNullValues()//
		        .add("nodeId", this.nodeId)//
		        .add("projectName", this.projectName)//
		        .add("projectId", this.projectId)//
		        .add("projectIdentifier", this.projectIdentifier)//
		        .add("projectGroupIdentifier", this.projectGroupIdentifier)//
		        .add("authoritated", this.authoritated)//
		        .add("releaseId", this.releaseId)//
		        .add("channelReleaseId", this.channelReleaseId)//
		        .add("downloadReleaseId", this.downloadReleaseId)//
		        .add("path", this.path)//
		        .add("distanceFromRoot", this.distanceFromRoot)//
		        .add("distanceFromInnerRoot", this.distanceFromInnerRoot)//
		        .add("downloadDeepFileCount", this.downloadDeepFileCount)//
		        .add("downloadDeepSha1Count", this.downloadDeepSha1Count)//
		        .add("size", this.size)//
		        .add("directoryCount", this.directoryCount)//
		        .add("releaseVersion", this.releaseVersion)//
		        .add("channelVersion", this.channelVersion)//
		        .add("archiveContext", this.archiveContext)//
		        .toString();
	}

}

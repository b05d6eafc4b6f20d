/*
 * Holds the identifiers, location, size, signatures and source details of one matched node, all
 * set once through a Jackson creator constructor; only the authoritated flag can change
 * afterwards. Equality compares node id, release id and download release id and ignores every
 * other field, while the hash uses the node id alone, which stays consistent because equal objects
 * share a node id. toString shows identity and location fields but leaves out signatures and the
 * forge, project and version text.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telnovia.blackduck.common.api.SignatureType;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.UUID;

public class NodeInfo {
	private final Long nodeId;
	private final UUID releaseId;
	private final UUID downloadReleaseId;
	private final Long scanId;
	private final String path;
	private final int distanceFromRoot;
	private final int distanceFromInnerRoot;
	private final long fileCount;
	private final String archiveContext;;
	private final Map<SignatureType, String> signatures;
	/**
	 * Not taken by the constructor; it starts false and changes only through setAuthoritated.
	 */
	private boolean authoritated = false;

	private final String forgeId;
	private final String forgeTypeId;
	private final String forgeName;
	private final String projectName;
	private final String releaseVersion;
	private final String miscellaneous;

	@JsonCreator
	public NodeInfo(@JsonProperty("nodeId") Long nodeId,
	        @JsonProperty("releaseId") UUID releaseId,
	        @JsonProperty("downloadReleaseId") UUID downloadReleaseId,
	        @JsonProperty("scanId") Long scanId, @JsonProperty("path") String path,
			@JsonProperty("distanceFromRoot") int distanceFromRoot,
			@JsonProperty("distanceFromInnerRoot") int distanceFromInnerRoot,
			@JsonProperty("fileCount") long fileCount,
			@JsonProperty("archiveContext") String archiveContext,
			@JsonProperty("signatures") Map<SignatureType, String> signatures,
			@JsonProperty("forgeId") String forgeId,
			@JsonProperty("forgeName") String forgeName,
			@JsonProperty("forgeTypeId") String forgeTypeIdString,
			@JsonProperty("projectName") String projectName,
			@JsonProperty("version") String releaseVersion,
			@JsonProperty("miscellaneous") String miscellaneous) {
		this.nodeId = nodeId;
		this.releaseId = releaseId;
		this.downloadReleaseId = downloadReleaseId;
		this.scanId = scanId;
		this.path = path;
		this.distanceFromRoot = distanceFromRoot;
		this.distanceFromInnerRoot = distanceFromInnerRoot;
		this.fileCount = fileCount;
		this.archiveContext = archiveContext;
		// A null map becomes an empty immutable map and any other map is copied, so getSignatures
		// never returns null and later changes to the caller's map do not show here; copyOf
		// rejects null keys or values with NullPointerException.
		this.signatures = signatures != null ? ImmutableMap.copyOf(signatures)
				: ImmutableMap.<SignatureType, String> of();
		this.forgeId = forgeId;
		this.forgeName = forgeName;
		// The JSON property forgeTypeId reaches this field through the parameter named
		// forgeTypeIdString.
		this.forgeTypeId = forgeTypeIdString;
		this.projectName = projectName;
		// The value comes from the JSON property named version, not releaseVersion.
		this.releaseVersion = releaseVersion;
		this.miscellaneous = miscellaneous;
	}

	public Long getNodeId() {
		return nodeId;
	}

	public UUID getReleaseId() {
		return releaseId;
	}

	public UUID getDownloadReleaseId() {
        return downloadReleaseId;
    }

	public Long getScanId() {
		return scanId;
	}

	public String getPath() {
		return path;
	}

	public int getDistanceFromRoot() {
		return distanceFromRoot;
	}

	public int getDistanceFromInnerRoot() {
		return distanceFromInnerRoot;
	}

	public long getFileCount() {
		return fileCount;
	}

	public String getForgeId() {
		return forgeId;
	}

	public String getForgeTypeId() {
		return forgeTypeId;
	}

	public String getForgeName() {
		return forgeName;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getReleaseVersion() {
		return releaseVersion;
	}

	public String getMiscellaneous() {
		return miscellaneous;
	}

	public String getArchiveContext() {
		return archiveContext;
	}

	public Map<SignatureType, String> getSignatures() {
		return signatures;
	}

	public boolean isAuthoritated() {
		return authoritated;
	}

	public void setAuthoritated(boolean authoritated) {
		this.authoritated = authoritated;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof NodeInfo)) {
			return false;
		}
		// Any other NodeInfo, including a subclass instance, is compared through isSimilarTo.
		return isSimilarTo((NodeInfo) o);
	}

	private boolean isSimilarTo(NodeInfo o) {
	    // Only the three ids take part; two nodes with the same ids but different paths,
	    // signatures or authoritated flags are equal.
	    return nodeId.equals(o.getNodeId())
	            && releaseId.equals(o.getReleaseId())
	            && downloadReleaseId.equals(o.getDownloadReleaseId());
	}

	@Override
	public int hashCode() {
		// The Node ID is part of what equals compares, so hashing on it alone
		// stays consistent with equals.
		return getNodeId().hashCode();
	}

	@Override
	public String toString() {
		// Null fields are omitted, and signatures plus the forge, project, version and
		// miscellaneous text are not shown.
		return Objects.toStringHelper(this)
				.omitNullValues()
				.add("nodeId", nodeId)
				.add("authoritated", authoritated)
				.add("releaseId", releaseId).add("downloadReleaseId", downloadReleaseId)
				.add("path", path).add("distanceFromRoot", distanceFromRoot)
				.add("distanceFromInnerRoot", distanceFromInnerRoot)
				.add("fileCount", fileCount)
				.add("archiveContext", archiveContext).toString();
	}
}

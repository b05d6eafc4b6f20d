/*
 * Describes one download release that a file matched: forge identity, deep file and sha1 counts,
 * and a map from signature-type name to the signature values the download holds. Static finders
 * walk a descriptor list in order and return the first whose map holds a given signature, testing
 * each through hasSignature. Match figures such as matchPercentage and the matched counts are
 * mutable and filled by setters after construction. Equal descriptors can be merged, which unions
 * their signature sets into the receiver's map. getFileCountForSignatureType picks deepFileCount
 * or deepSha1Count depending on whether any structure signature is present.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.telnovia.blackduck.common.api.SignatureType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Describes a single Download Release match for a file.
 */

public class DownloadDescriptor {

	/**
	 * Key names that hasStructureSigs counts as structure signatures. They are compared as strings
	 * against the String keys of signatureMap.
	 */
	private static final Set<String> structureSigTypes = new HashSet<>(
			Arrays.asList("DEEP_WITH_SIZE", "DEEP_NO_SIZE", "STRUCTURE_ONLY"));

	private final UUID downloadReleaseUuid;
	private final String forgeId;
	private final String forgeName;
	private final int forgeTypeId;

	private final Long deepFileCount;
	/**
	 * This field and the other non-final counts below start at 0 under both constructors and
	 * change only through their setters.
	 */
	private long matchedDeepFileCount;
	private final long deepSha1Count;
	private long equivalentMatchedSha1Count;

	private long signatureCount;
	private long deepSize;
	private long deepDirectoryCount;

	/**
	 * Left at 0.0 and false by the JSON constructor. equals compares both, so two descriptors that
	 * agree on everything else can still differ here.
	 */
	private double matchPercentage;
	private boolean primaryDownloadForChannel;

	/**
	 * Keys are signature-type names as strings. The map may be null and is stored without a copy.
	 * mergeSigsFrom writes into it and into its sets, so both must be mutable for merging.
	 */
	private final Map<String, Set<String>> signatureMap;

	/**
	 * Constructor used for JSON deserialization; match percentage and primary
	 * download flag are left at their defaults.
	 *
	 * @param downloadReleaseUuid
	 * @param forgeId
	 * @param forgeName
	 * @param forgeTypeId
	 * @param deepFileCount
	 * @param deepSha1Count
	 * @param sigMap
	 */
	@JsonCreator
	public DownloadDescriptor(//
			@JsonProperty("downloadReleaseUuid") final UUID downloadReleaseUuid, //
			@JsonProperty("forgeId") final String forgeId, //
			@JsonProperty("forgeName") final String forgeName, //
			@JsonProperty("forgeTypeId") final int forgeTypeId, //
			@JsonProperty("deepFileCount") final Long deepFileCount, //
			@JsonProperty("deepSha1Count") final long deepSha1Count, //
			@JsonProperty("signatureMap") final Map<String, Set<String>> sigMap) {
		this.downloadReleaseUuid = downloadReleaseUuid;
		this.forgeId = forgeId;
		this.forgeName = forgeName;
		this.forgeTypeId = forgeTypeId;
		this.deepFileCount = deepFileCount;
		this.deepSha1Count = deepSha1Count;
		// Stored by reference, so later changes the caller makes to the map or its sets show up in
		// this descriptor.
		this.signatureMap = sigMap;
	}

	/**
	 * Constructs a DownloadDescriptor, using the given parameters.
	 * 
	 * @param downloadReleaseUuid
	 *            the UUID of this DownloadRelease
	 * @param forgeId
	 *            the identifier of the forge that the download was found on
	 * @param forgeName
	 *            the name of the forge that the download was found on
	 * @param forgeTypeId
	 *            the type of the forge that the download was found on
	 * @param deepFileCount
	 * @param deepSha1Count
	 * @param matchPercentage
	 *            the match percentage of this download
	 * @param primaryDownloadForChannel
	 * @param sigMap
	 */
	public DownloadDescriptor(//
			final UUID downloadReleaseUuid, //
			final String forgeId, //
			final String forgeName, //
			final int forgeTypeId, //
			final Long deepFileCount, //
			final long deepSha1Count, //
			final double matchPercentage, //
			final boolean primaryDownloadForChannel, //
			final Map<String, Set<String>> sigMap) {
		this.downloadReleaseUuid = downloadReleaseUuid;
		this.forgeId = forgeId;
		this.forgeName = forgeName;
		this.forgeTypeId = forgeTypeId;
		this.deepFileCount = deepFileCount;
		this.deepSha1Count = deepSha1Count;
		this.matchPercentage = matchPercentage;
		this.primaryDownloadForChannel = primaryDownloadForChannel;
		// Same map handling as the JSON constructor: no copy is made and null is accepted.
		this.signatureMap = sigMap;
	}

	/**
	 * Returns the Optional DownloadDescriptor that is found to contain the
	 * signature given, otherwise absent.
	 * 
	 * @param descriptorList
	 * @param signatureType
	 * @param signatureValue
	 * @return the Optional DownloadDescriptor that is found to contain the
	 *         signature given, otherwise absent.
	 */
	public static Optional<DownloadDescriptor> findBySignature(final List<DownloadDescriptor> descriptorList,
			final SignatureType signatureType, final String signatureValue) {
		// Returns the first match in list order, so later descriptors holding the same signature
		// are never returned. An empty list gives absent.
		for (final DownloadDescriptor descriptor : descriptorList) {
			if (descriptor.hasSignature(signatureType, signatureValue)) {
				return Optional.of(descriptor);
			}
		}
		return Optional.absent();
	}

	public static Optional<DownloadDescriptor> findBySignatureAndDownloadRelease(
			final List<DownloadDescriptor> descriptorList, final SignatureType signatureType,
			final String signatureValue, final UUID downloadReleaseId) {
		for (final DownloadDescriptor descriptor : descriptorList) {
			// The signature test runs first. The UUID comparison calls equals on the descriptor's
			// own id, so the descriptor that holds the signature needs a non-null
			// downloadReleaseUuid.
			if (descriptor.hasSignature(signatureType, signatureValue)
					&& descriptor.getDownloadReleaseUuid().equals(downloadReleaseId)) {
				return Optional.of(descriptor);
			}
		}
		return Optional.absent();
	}

	public boolean hasSignature(final SignatureType signatureType, final String signatureValue) {
		// A null map means the download has no signatures, so every lookup is false rather than an
		// error.
		if (this.signatureMap == null) {
			return false;
		} else {
			// Looks up by signatureType.toString(), so map keys must use that exact form. For
			// example, a type whose toString is "DEEP_NO_SIZE" finds only the "DEEP_NO_SIZE"
			// entry.
			final Set<String> signatureSet = this.signatureMap.get(signatureType.toString());
			if (signatureSet == null) {
				return false;
			} else {
				return signatureSet.contains(signatureValue);
			}
		}
	}

	public UUID getDownloadReleaseUuid() {
		return this.downloadReleaseUuid;
	}

	public String getForgeId() {
		return this.forgeId;
	}

	public String getForgeName() {
		return this.forgeName;
	}

	public int getForgeTypeId() {
		return this.forgeTypeId;
	}

	public Long getDeepFileCount() {
		return this.deepFileCount;
	}

	public long getMatchedDeepFileCount() {
		return this.matchedDeepFileCount;
	}

	public void setMatchedDeepFileCount(final long matchedDeepFileCount) {
		this.matchedDeepFileCount = matchedDeepFileCount;
	}

	/**
	 * @return The number of deep Sha1s in the Download.
	 */
	public long getDeepSha1Count() {
		return this.deepSha1Count;
	}

	public long getEquivalentMatchedSha1Count() {
		return this.equivalentMatchedSha1Count;
	}

	public void setEquivalentMatchedSha1Count(final long equivalentMatchedSha1Count) {
		this.equivalentMatchedSha1Count = equivalentMatchedSha1Count;
	}

	public double getMatchPercentage() {
		return this.matchPercentage;
	}

	public void setMatchPercentage(final double matchPercentage) {
		this.matchPercentage = matchPercentage;
	}

	public boolean isPrimaryDownloadForChannel() {
		return this.primaryDownloadForChannel;
	}

	public void setPrimaryDownloadForChannel(final boolean primaryDownloadForChannel) {
		this.primaryDownloadForChannel = primaryDownloadForChannel;
	}

	public long getSignatureCount() {
		return this.signatureCount;
	}

	public void setSignatureCount(final long signatureCount) {
		this.signatureCount = signatureCount;
	}

	public long getDeepSize() {
		return this.deepSize;
	}

	public void setDeepSize(final long deepSize) {
		this.deepSize = deepSize;
	}

	public long getDeepDirectoryCount() {
		return this.deepDirectoryCount;
	}

	public void setDeepDirectoryCount(final long deepDirectoryCount) {
		this.deepDirectoryCount = deepDirectoryCount;
	}

	public Map<String, Set<String>> getSignatureMap() {
		return this.signatureMap;
	}

	public boolean hasStructureSigs() {
		// Returns true as soon as one structure key has a non-empty set. A structure key mapped to
		// null or to an empty set does not count, so {"DEEP_NO_SIZE": {}, "STRUCTURE_ONLY": {"x"}}
		// gives true. Unlike hasSignature, this requires a non-null map.
		for (final String key : this.signatureMap.keySet()) {
			final Set<String> signatures = this.signatureMap.get(key);
			if (structureSigTypes.contains(key) && (signatures != null) && !signatures.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public boolean mergeSigsFrom(final DownloadDescriptor other) {
		// Only equal descriptors merge: same ids, forge data, counts, matchPercentage and primary
		// flag, with signatureMap left out of the comparison. Otherwise it returns false and
		// leaves both maps untouched.
		if (!this.equals(other)) {
			return false;
		}

		// For each key in other, adds an empty HashSet when the key is missing, then adds all of
		// other's values. This leaves the union in this map and never shares other's sets.
		// Example: this {"A":{"1"}} merged with {"A":{"2"},"B":{"3"}} becomes
		// {"A":{"1","2"},"B":{"3"}}, and other is unchanged.
		other.signatureMap.entrySet().forEach(entry -> {
			if (!this.signatureMap.containsKey(entry.getKey())) {
				this.signatureMap.put(entry.getKey(), new HashSet<>());
			}
			this.signatureMap.get(entry.getKey()).addAll(entry.getValue());
		});
		return true;
	}

	/**
	 * Kept out of JSON output because the value is derived from other fields.
	 */
	@JsonIgnore
	public long getFileCountForSignatureType() {
		// Example: with deepFileCount 120 and deepSha1Count 80, any non-empty structure signature
		// gives 120, otherwise 80. The Long is unboxed only on the structure branch, so
		// deepFileCount must be non-null there.
		return this.hasStructureSigs() ? this.deepFileCount : this.deepSha1Count;
	}

	/**
	 * Uses a subset of the fields that equals compares, so equal descriptors hash alike. Changing
	 * matchPercentage or the primary flag alters equality but not the hash.
	 */
	@Override
	public int hashCode() {
		// signatureMap is left out: equals ignores it and it changes on merge
		return Objects.hash(this.downloadReleaseUuid, this.forgeId, this.forgeName, this.forgeTypeId, this.deepFileCount,
				this.deepSha1Count);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object other) {
		if (other instanceof DownloadDescriptor) {
			final DownloadDescriptor that = (DownloadDescriptor) other;
			// Objects.equals on the boxed primitives compares by value. For the double this goes
			// through Double.equals, so 0.0 and -0.0 differ while NaN equals NaN.
			return Objects.equals(this.downloadReleaseUuid, that.downloadReleaseUuid)
					&& Objects.equals(this.forgeId, that.forgeId) && Objects.equals(this.forgeName, that.forgeName)
					&& Objects.equals(this.forgeTypeId, that.forgeTypeId)
					&& Objects.equals(this.deepFileCount, that.deepFileCount)
					&& Objects.equals(this.deepSha1Count, that.deepSha1Count)
					&& Objects.equals(this.matchPercentage, that.matchPercentage)
					&& Objects.equals(this.primaryDownloadForChannel, that.primaryDownloadForChannel);
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// The counts set through setters (matched, equivalent, signature, deep size and directory)
		// are not printed.
		return MoreObjects.toStringHelper(this).omitNullValues()//
				.add("downloadReleaseUuid", this.downloadReleaseUuid)//
				.add("forgeId", this.forgeId)//
				.add("forgeName", this.forgeName)//
				.add("forgeTypeId", this.forgeTypeId)//
				.add("deepFileCount", this.deepFileCount)//
				.add("deepSha1Count", this.deepSha1Count)//
				.add("matchPercentage", this.matchPercentage)//
				.add("primaryDownloadForChannel", this.primaryDownloadForChannel)//
				.add("signatureMap", this.signatureMap)//
				.toString();
	}
}

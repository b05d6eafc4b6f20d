/*
 * Collects, for one project, the signatures matched during a scan. Each new signature gets a
 * SigWithFilePathData entry with its release, version count and file paths, while scan-match node
 * ids are grouped by signature value and their deep file counts are kept in nodeDepths.
 * addSignatureData is the way data comes in. removeDescendants then prunes nodes nested inside
 * other recorded nodes, so it only sees nodes added to this same instance, because the JSON
 * constructor does not restore nodeDepths. The getters regroup stored signatures by type and
 * platform by decoding each map key back into a SignaturePair.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telnovia.blackduck.common.api.SignaturePair;
import com.telnovia.blackduck.common.api.SignatureType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

/**
 * Collects matched signatures for one project; sigWithFilesMap is keyed by the encoded signature
 * pair and scanMatchNodeSet by the bare signature value.
 */
public class ProjectDescriptor {
    private UUID projectId;
    /**
     * Starts at 0 and is only raised when addSignatureData sees a larger version count for a new
     * signature; the JSON constructor does not take it.
     */
    private long maxVersionCount = 0;
    private Set<UUID> releaseSet = new HashSet<>();
    private final Map<String, Integer> pathComponentHashCount;
    /**
     * Keyed by the SignaturePair object itself rather than its encoded string, so lookups depend
     * on SignaturePair's equals and hashCode; it has no getter and starts empty in both
     * constructors.
     */
    private final Map<SignaturePair, Set<Long>> overFlowMap;
    private final Map<String, SigWithFilePathData> sigWithFilesMap;
    private final Map<String, Set<Long>> scanMatchNodeSet;
    /**
     * Not serialized, so nodeDepths and overFlowMap start empty after deserialization.
     */
    private final Map<Long, Long> nodeDepths = Maps.newHashMap();

    /**
     * Gives empty mutable maps; releaseSet comes from its field initializer.
     */
    public ProjectDescriptor() {
        super();
        this.pathComponentHashCount = Maps.newHashMap();
        this.overFlowMap = Maps.newHashMap();
        this.sigWithFilesMap = Maps.newHashMap();
        this.scanMatchNodeSet = Maps.newHashMap();
    }

    @JsonCreator
    public ProjectDescriptor(
            @NotNull @JsonProperty("projectId") final UUID projectId,
            @NotNull @JsonProperty("releaseSet") final Set<UUID> releaseSet,
            @NotNull @JsonProperty("pathComponentHashCount") final Map<String, Integer> pathComponentHashCount,
            @NotNull @JsonProperty("sigWithFilesMap") final Map<String, SigWithFilePathData> sigWithFilesMap,
            @NotNull @JsonProperty("scanMatchNodeSet") final Map<String, Set<Long>> scanMatchNodeSet) {
        // Only sigWithFilesMap is checked here; the other arguments are stored as given.
        Preconditions.checkNotNull(sigWithFilesMap);
        this.projectId = projectId;
        // The set is kept by reference, so later addSignatureData calls add release ids to the
        // same set object the caller passed in.
        this.releaseSet = releaseSet;
        this.pathComponentHashCount = pathComponentHashCount;
        this.sigWithFilesMap = sigWithFilesMap;
        this.scanMatchNodeSet = scanMatchNodeSet;
        // Not a creator property, so it always starts empty after deserialization.
        this.overFlowMap = Maps.newHashMap();
    }

    public UUID getProjectId() {
        return projectId;
    }

    public Map<String, SigWithFilePathData> getSigWithFilesMap() {
        return sigWithFilesMap;
    }

    @JsonIgnore
    public SigWithFilePathData getSigWithFilePathData(final SignaturePair signature) {
        Preconditions.checkNotNull(signature);
        // Uses the encoded pair, matching the keys addSignatureData writes; returns null when the
        // signature was never added.
        return sigWithFilesMap.get(signature.toEncodedPair());
    }

    public boolean contains(final SignaturePair signature) {
        Preconditions.checkNotNull(signature);
        return sigWithFilesMap.containsKey(signature.toEncodedPair());
    }

    /**
     * Returns false when the node was already recorded for this signature.
     */
    public boolean addToOverflowMap(final SignaturePair sig, final Long nodeId) {
        if (!overFlowMap.containsKey(sig)) {
            overFlowMap.put(sig, new HashSet<>());
        }
        // The set is created on first use, and HashSet.add returns false for a duplicate node id.
        return overFlowMap.get(sig).add(nodeId);
    }

    /**
     * The first sighting of a signature creates its entry and updates the release set and maximum;
     * later calls only add the node and path. Returns the running maximum.
     */
    public long addSignatureData(final PlatformMetadata platformMetadata, final SignaturePair signature, final long versionCount,
            final UUID releaseId, final String path, final Long scanMatchNodeId, final Long deepFileCount) {
        Preconditions.checkNotNull(signature);
        // A signature seen again keeps its first release and version count, e.g. a first call with
        // count 3 and a later one with count 7 leaves the maximum at 3 unless another signature
        // raised it.
        if (!contains(signature)) {
            if (versionCount > maxVersionCount) {
                maxVersionCount = versionCount;
            }

            releaseSet.add(releaseId);
            sigWithFilesMap.put(signature.toEncodedPair(), new SigWithFilePathData(signature, releaseId, versionCount));
        }
        // Keyed by the bare value, so two pairs with the same value but different types share one
        // node set.
        if (!scanMatchNodeSet.containsKey(signature.getSignatureValue())) {
            scanMatchNodeSet.put(signature.getSignatureValue(), new HashSet<>());
        }

        scanMatchNodeSet.get(signature.getSignatureValue()).add(scanMatchNodeId);

        // The entry exists here, created above or on an earlier call, so paths from later
        // sightings are still recorded.
        sigWithFilesMap.get(signature.toEncodedPair()).addFilePath(platformMetadata, path);

        // A repeated node id overwrites its earlier deep file count.
        nodeDepths.put(scanMatchNodeId, deepFileCount);

        return maxVersionCount;
    }

    @JsonIgnore
    public Map<Long, Long> getNodeDepths() {
        return nodeDepths;
    }

    /**
     * Treats node ids as preorder positions: a node with id N and deep file count D covers ids N+1
     * to N+D, e.g. node 10 with count 5 removes 11 to 15.
     */
    public void removeDescendants() {
        // Works on a sorted copy of the keys, so removals from nodeDepths inside the loops do not
        // disturb iteration, and each node is compared only with larger ids.
        List<Long> nodeIds = nodeDepths.keySet().stream().collect(Collectors.toList());
        Collections.sort(nodeIds);

        // The last id is never used as a parent, since no larger id follows it.
        for (int index1 = 0; index1 < (nodeIds.size() - 1); index1++) {
            long id1 = nodeIds.get(index1);

            // Skips ids removed as descendants of an earlier node, so nested nodes are dropped
            // only once.
            if (!nodeDepths.containsKey(id1)) {
                // Node has probably already been removed so skip it
                continue;
            }

            long deepFileCount = nodeDepths.get(id1);

            // Also visits ids already removed; removing a missing key from nodeDepths has no
            // effect.
            for (int index2 = index1 + 1; index2 < nodeIds.size(); index2++) {
                long id2 = nodeIds.get(index2);

                // With node 10 and count 5, id 15 passes (10 + 5 >= 15) and is removed, while id
                // 16 fails and stays.
                if ((id1 < id2) && ((id1 + deepFileCount) >= id2)) {
                    nodeDepths.remove(id2);

                    // Removes the descendant from every signature's node set and drops a signature
                    // whose set becomes empty; iterator.remove avoids a
                    // ConcurrentModificationException from changing the key set while iterating
                    // it.
                    for (Iterator iterator = scanMatchNodeSet.keySet().iterator(); iterator.hasNext();) {
                        String signature = (String) iterator.next();
                        Set<Long> nodeIdsForSignature = scanMatchNodeSet.get(signature);

                        if (nodeIdsForSignature.contains(id2)) {
                            nodeIdsForSignature.remove(id2);

                            if (nodeIdsForSignature.isEmpty()) {
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }
    }

    @JsonIgnore
    public int getSigCount() {
        // Counts distinct encoded pairs, so one value stored under two types counts twice.
        return sigWithFilesMap.size();
    }

    @JsonIgnore
    public long getMaxVersionCount() {
        // Never below the number of distinct releases seen.
        return Math.max(releaseSet.size(), maxVersionCount);
    }

    /**
     * Every signature type gets a map and every platform seen gets a set, possibly empty, so
     * callers can look up any pair without null checks.
     */
    @JsonIgnore
    public Map<SignatureType, Map<PlatformMetadata, Set<String>>> getHashesBySignatureType() {
        Map<SignatureType, Map<PlatformMetadata, Set<String>>> sigMap = Maps.newHashMap();
        Set<PlatformMetadata> platformSet = Sets.newHashSet();

        for (String signature : sigWithFilesMap.keySet()) {
            // Decodes the map key back into a pair to recover its type and bare value.
            SignaturePair signaturePair = new SignaturePair(signature);
            SignatureType signatureType = signaturePair.getSignatureType();
            Map<PlatformMetadata, Set<String>> signatureMapForType = sigMap.get(signatureType);
            if (signatureMapForType == null) {
                signatureMapForType = Maps.newHashMap();
                sigMap.put(signatureType, signatureMapForType);
            }
            SigWithFilePathData sigWithData = sigWithFilesMap.get(signature);
            // The no-argument getter falls back to an UNKNOWN-keyed map, so signatures with no
            // per-platform paths are filed under UNKNOWN.
            for (PlatformMetadata platform : sigWithData.getPlatformFilePaths().keySet()) {
                platformSet.add(platform);
                Set<String> signatureSet = signatureMapForType.get(platform);
                if (signatureSet == null) {
                    signatureSet = Sets.newHashSet();
                    signatureMapForType.put(platform, signatureSet);
                }

                signatureSet.add(signaturePair.getSignatureValue());
            }
        }

        // Add an empty set for any platform that does not have an entry for the
        // given set of signatures
        for (SignatureType signatureType : SignatureType.values()) {
            // For example, if only one type was stored and only under UNKNOWN, every other type
            // still gets a map with UNKNOWN mapped to an empty set.
            Map<PlatformMetadata, Set<String>> signatureMapForType = sigMap.get(signatureType);
            if (signatureMapForType == null) {
                signatureMapForType = Maps.newHashMap();
                sigMap.put(signatureType, signatureMapForType);
            }

            // platformSet is gathered over all signatures, so a platform seen for any type appears
            // under every type.
            for (PlatformMetadata platform : platformSet) {
                Set<String> signatureSet = signatureMapForType.get(platform);
                if (signatureSet == null) {
                    signatureMapForType.put(platform, Sets.newHashSet());
                }
            }
        }
        return sigMap;
    }

    @JsonIgnore
    public Set<String> getHashes(final SignatureType sigType) {
        Set<String> retVal = new HashSet<>();
        for (String sig : sigWithFilesMap.keySet()) {
            SignaturePair thisSig = new SignaturePair(sig);
            if (thisSig.getSignatureType().equals(sigType)) {
                // Only bare values are returned, without the type.
                retVal.add(thisSig.getSignatureValue());
            }
        }
        return retVal;
    }

    @JsonIgnore
    public Set<String> getPathComponents(final PlatformMetadata platform, final SignatureType sigType) {
        Set<String> retVal = new HashSet<>();
        for (Map.Entry<String, SigWithFilePathData> thisEntry : sigWithFilesMap.entrySet()) {
            // Decoding is needed because the key is the encoded pair.
            SignaturePair thisSig = new SignaturePair(thisEntry.getKey());

            if (thisSig.getSignatureType().equals(sigType)) {
                SigWithFilePathData sigWithFilePathData = thisEntry.getValue();
                // Null when this signature has per-platform paths but none for this platform.
                Set<String> filePathSet = sigWithFilePathData.getPlatformFilePaths(platform);
                if (filePathSet != null) {
                    retVal.addAll(filePathSet);
                }
            }
        }
        return retVal;
    }

    @JsonIgnore
    public Set<String> getPathComponents(final PlatformMetadata platform) {
        Set<String> retVal = new HashSet<>();
        for (Map.Entry<String, SigWithFilePathData> thisEntry : sigWithFilesMap.entrySet()) {
            SigWithFilePathData sigWithFilePathData = thisEntry.getValue();
            // Unlike the typed overload, gathers paths across all types; a signature without
            // per-platform paths contributes its shared path set whichever platform is asked for.
            Set<String> filePathSet = sigWithFilePathData.getPlatformFilePaths(platform);
            if (filePathSet != null) {
                retVal.addAll(filePathSet);
            }
        }
        return retVal;
    }

    public Set<UUID> getReleaseSet() {
        // Returns the live set, not a copy.
        return releaseSet;
    }

    public void setReleaseSet(final Set<UUID> releaseSet) {
        this.releaseSet = releaseSet;
    }

    public Map<String, Integer> getPathComponentHashCount() {
        // This class never writes to this map; it is only set by the constructors and exposed
        // here.
        return pathComponentHashCount;
    }

    public void setProjectId(final UUID projectId) {
        this.projectId = projectId;
    }

    public void setMaxVersionCount(final long maxVersionCount) {
        // Overwrites the running maximum; later addSignatureData calls compare against this value.
        this.maxVersionCount = maxVersionCount;
    }

    public Map<String, Set<Long>> getScanMatchNodeSet() {
        // Returns the live map, so callers see any pruning done by removeDescendants.
        return scanMatchNodeSet;
    }

    @Override
    public String toString() {
        // omitNullValues drops a null projectId or releaseSet from the output.
        MoreObjects.ToStringHelper retVal = MoreObjects.toStringHelper(this).omitNullValues()
                .add("projectId", projectId)
                .add("maxVersionCount", maxVersionCount)
                .add("releaseSet", releaseSet)
                .add("pathComponentHashCount", pathComponentHashCount);
        // Call toString for signature and filePath map for logging
        for (Map.Entry<String, SigWithFilePathData> entrySet : sigWithFilesMap.entrySet()) {
            // Each signature becomes its own field, named by its encoded key.
            retVal.add(entrySet.getKey(), entrySet.getValue().toString());
        }
        return retVal.toString();
    }
}

/*
 * Holds the signature evidence that ties scanned material to one knowledge-base release: signature
 * values grouped by type, size and file counts, release and project identifiers, candidate
 * downloads, and a bill-of-materials parent and child tree. Objects are built directly, by
 * Jackson, or from a subset of evidence nodes, and they grow through addSigs, mergeSignatures,
 * addDownloadDescriptor and setParent. getMaxMatchPercentage scores every download and copies the
 * winner's counts into this object, so counts read before and after that call can differ.
 * compareTo orders evidence by signature weight, then rank, then UUID, and findAllBySignature and
 * findBySignature rely on that order to put the strongest evidence first.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telnovia.blackduck.common.api.SignatureType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances are mutable: signature sets, counts and the download list change in place through the
 * methods below, and the natural ordering puts the heaviest evidence first.
 */
public class VersionSigEvidence implements Comparable<VersionSigEvidence> {
    /**
     * Matches three dot-separated runs of digits; getVersion uses it to reduce a version to its
     * numeric core, and mergeSignatures compares that reduced form.
     */
    private String VERSION_REGEX = "\\d+\\.\\d+\\.\\d+";

    /**
     * Keys are SignatureType.toString() values, and each set holds the distinct signature strings
     * of that type.
     */
    private final Map<String, Set<String>> sigMap;
    /**
     * Set in one of three ways: supplied by a constructor, recounted as the sum of set sizes by
     * addSigs and mergeSignatures, or copied from the primary download's signature count.
     */
    private Long sigCount;
    /**
     * Read by compareTo and by getSigTypeWeight, which unbox it, so it must be non-null for
     * ordering and weighting to work.
     */
    private final Double totalRank;
    private final UUID releaseId;
    private UUID downloadReleaseId;// this could be null
    private final UUID projectUuid;
    private final String version;

    private final String projectName;
    private final String pathMatch;
    private final UUID channelReleaseId;
    private final String channelVersion;
    /**
     * Set only through setParent, which also adds this object to the parent's bomChildren, so the
     * two links together form the tree that isAncestor walks.
     */
    private VersionSigEvidence parent;

    // These three are just for the best download
    private Long deepSize;
    private Long deepFileCount;
    private Long deepDirCount;

    /**
     * These download counts are overwritten from the primary download whenever
     * getMaxMatchPercentage finds one.
     */
    private Long downloadDeepFileCount;
    private Long downloadDeepSha1Count;
    private Long equivalentMatchedSha1Count; // only those who have equivalent file in the download
    private Integer componentCount = 0;
    private final List<DownloadDescriptor> downloads;
    /**
     * Filled by the children's setParent calls; setBomChildren replaces the whole list, which
     * drops those earlier registrations.
     */
    private List<VersionSigEvidence> bomChildren = Lists.newArrayList();
    /**
     * Tracked apart from the size of downloads, so objects built by the JSON constructor can carry
     * a count that differs from the list length.
     */
    private int downloadCount;

    /**
     * Only the accessor pair reads or writes this flag; nothing else in the class sets it.
     */
    private boolean representedInTheProjDescFileFragments = false;

    private boolean multipleChannels;
    
    /**
     * The signature map is stored by reference, so later addSigs and mergeSignatures calls change
     * the caller's map and sets as well. This is also the only constructor that takes
     * equivalentMatchedSha1Count.
     */
    public VersionSigEvidence(Map<String, Set<String> > sigMap, Long sigCount,
                                Long deepSize, Long deepFileCount, Long deepDirCount,
                                Long equivalentMatchedSha1Count,
                                Long downloadDeepFileCount, Long downloadDeepSha1Count,
                                Double totalRank, UUID releaseId, UUID downloadReleaseId, UUID channelReleaseId, UUID projectUuid,
                                String version, String channelVersion, String pathMatch, String projectName) {
        this.sigMap = sigMap;
        this.sigCount = sigCount;
        this.deepSize = deepSize;
        this.deepFileCount = deepFileCount;
        this.deepDirCount = deepDirCount;
        this.equivalentMatchedSha1Count = equivalentMatchedSha1Count;
        this.downloadDeepFileCount = downloadDeepFileCount;
        this.downloadDeepSha1Count = downloadDeepSha1Count;
        this.totalRank = totalRank;

        this.releaseId = releaseId;
        this.downloadReleaseId = downloadReleaseId;
        this.channelReleaseId = channelReleaseId;
        this.projectUuid = projectUuid;
        this.version = version;
        this.channelVersion = channelVersion;
        this.pathMatch = pathMatch;
        this.projectName = projectName;

        // This constructor always starts with no downloads and a downloadCount of 0, which
        // addDownloadDescriptor counts up. getMaxMatchPercentage returns 0 until downloads are added.
        this.downloads = Lists.newArrayList();
    }
    
    /**
     * Jackson's entry point: equivalentMatchedSha1Count is not a property here and stays null, and
     * parent, bomChildren, componentCount and both flags keep their defaults.
     */
    @JsonCreator
    public VersionSigEvidence(@JsonProperty("sigMap") Map<String, Set<String>> sigMap, 
            @JsonProperty("sigCount") Long sigCount,
            @JsonProperty("deepSize") Long deepSize,
            @JsonProperty("deepFileCount") Long deepFileCount, 
            @JsonProperty("deepDirCount") Long deepDirCount,
            @JsonProperty("downloadDeepFileCount") Long downloadDeepFileCount, 
            @JsonProperty("downloadDeepSha1Count") Long downloadDeepSha1Count,
            @JsonProperty("totalRank") Double totalRank,
            @JsonProperty("releaseId") UUID releaseId, 
            @JsonProperty("downloadReleaseId") UUID downloadReleaseId,
            @JsonProperty("channelReleaseId") UUID channelReleaseId,
            @JsonProperty("projectUuid") UUID projectUuid, 
            @JsonProperty("version") String version, 
            @JsonProperty("channelVersion") String channelVersion,
            @JsonProperty("pathMatch") String pathMatch, 
            @JsonProperty("projectName") String projectName,
            @JsonProperty("downloadCount") int downloadCount,
            @JsonProperty("downloads") List<DownloadDescriptor> downloads) {

        this.sigMap = sigMap;
        this.sigCount = sigCount;
        this.deepSize = deepSize;
        this.deepFileCount = deepFileCount;
        this.deepDirCount = deepDirCount;
        this.downloadDeepFileCount = downloadDeepFileCount;
        this.downloadDeepSha1Count = downloadDeepSha1Count;
        this.totalRank = totalRank;
        this.releaseId = releaseId;
        this.downloadReleaseId = downloadReleaseId;
        this.channelReleaseId = channelReleaseId;
        this.projectUuid = projectUuid;
        this.version = version;
        this.channelVersion = channelVersion;
        this.pathMatch = pathMatch;
        this.projectName = projectName;
        this.downloadCount = downloadCount;
        // A null or empty list is replaced with a new mutable list so that addDownloadDescriptor
        // always works.
        this.downloads = downloads == null || downloads.isEmpty() ? new ArrayList<>() : downloads;
    }
    
    /**
     * This rebuilds the evidence from only the given nodes. sigCount counts nodes, not distinct
     * signatures. Size and file counts are summed. pathMatch is the concatenation of node path
     * fragments that occur in the source pathMatch. Download-related counts and the download list
     * are left empty.
     */
    public VersionSigEvidence(VersionSigEvidence vse, Set<EvidenceNode> evidenceSet) {
        // Identity fields and rank are copied unchanged from the source evidence; only the
        // signature, size and path data below are rebuilt from the nodes.
        releaseId = vse.getReleaseId();
        downloadReleaseId = vse.getDownloadReleaseId();
        channelReleaseId = vse.getChannelReleaseId();
        projectUuid = vse.getProjectUuid();
        version = vse.getVersion();
        channelVersion = vse.getChannelVersion();
        projectName = vse.getProjectName();
        totalRank = vse.getTotalRank();
        // A fresh map, so the source evidence's signature sets are not changed by this
        // constructor.
        sigMap = new HashMap<>();
        downloads = Lists.newArrayList();
        Long lSigCount = 0L;
        Long lDeepSize = 0L;
        Long lDeepFileCount = 0L;
        Long lDeepDirCount = 0L;
        StringBuilder pathMatchBuilder = new StringBuilder();

        // Example: two nodes of one signature type with sizes 10 and 20 give a sigCount of 2 and a
        // deepSize of 30. They also give one sigMap entry holding two values, or one value if both
        // nodes carry the same signature.
        for (EvidenceNode evidenceNode : evidenceSet) {
            lSigCount++;
            lDeepSize += evidenceNode.getSize();
            lDeepFileCount += evidenceNode.getFileCount();
            lDeepDirCount += evidenceNode.getDirectoryCount();
            String signatureType = evidenceNode.getSignatureType().toString();
            // The set for a type is created the first time any node of that type is seen.
            if (!sigMap.containsKey(signatureType))
                sigMap.put(signatureType, new HashSet<String>());
            
            for (int index = 0; index < evidenceNode.getPathScraps().length; ++index) {
                final String pathFragment = evidenceNode.getPathScraps()[index];
                // Fragments are appended in iteration order of the set, so pathMatch may differ
                // between runs for a hash-ordered set.
                if (vse.getPathMatch().contains(pathFragment))
                    pathMatchBuilder.append(pathFragment);
            }
            sigMap.get(signatureType).add(evidenceNode.getSignatureValue());
        }
        sigCount = lSigCount;
        deepSize = lDeepSize;
        deepFileCount = lDeepFileCount;
        deepDirCount = lDeepDirCount;
        pathMatch = pathMatchBuilder.toString();
    }

    /**
     * The type is converted to its string form so that it matches the keys used by the lookups;
     * sigVals must be non-null because addAll reads it.
     */
    public void addSigs(SignatureType sigType, Set<String> sigVals) {
        String signaturetype = sigType.toString();
        if (!sigMap.containsKey(signaturetype))
            sigMap.put(signaturetype, new HashSet<String>());
        sigMap.get(signaturetype).addAll(sigVals);

        // sigCount is recounted from the sets, so duplicate values added again do not inflate it.
        this.sigCount = (long)sigMap.values().stream().map(Set::size).mapToInt(Integer::intValue).sum();
    }

    /**
     * Returns false whenever either set is null or empty, so an empty set never counts as a
     * subset, even of another empty set.
     */
    static boolean isSubset(Set<String> sigs1, Set<String> sigs2) {
        // sigs2 contains all of sigs1
        return sigs1 != null && !sigs1.isEmpty() 
                && sigs2 != null && !sigs2.isEmpty()
                && sigs2.containsAll(sigs1);
    }

    /**
     * Every signature type in this evidence must have a non-empty set that the other evidence's
     * set of the same type fully contains; extra types in the other evidence are ignored. Example:
     * a DEEP_WITH_SIZE set {a} against {a, b} gives true, and {a, c} gives false. An empty sigMap
     * here gives true, because the loop has nothing to reject.
     */
    @JsonIgnore
    public boolean isSubsetOf(VersionSigEvidence other) {
        // With exactly one type on each side, this reaches the same answer as the loop below, but
        // it returns early when the type keys differ.
        if (sigMap.size() == 1 && other.sigMap.size() == 1) {
            Map.Entry<String, Set<String>> entry1 = sigMap.entrySet().iterator().next();
            Map.Entry<String, Set<String>> entry2 = other.sigMap.entrySet().iterator().next();
            
            if (!entry1.getKey().equals(entry2.getKey())) {
                return false;
            } else {
                return isSubset(entry1.getValue(), entry2.getValue());
            }
        }
        
        for (Map.Entry<String, Set<String>> sigTypeEntry : sigMap.entrySet()) {
            if (!isSubset(sigTypeEntry.getValue(), other.sigMap.get(sigTypeEntry.getKey())))
                return false;
        }

        return true;
    }

    /**
     * Merging happens only when the normalized versions (from getVersion) are equal; otherwise
     * this does nothing. The sets from the other evidence are copied in, not shared.
     */
    public void mergeSignatures(VersionSigEvidence otherEvidence) {
        // Both sides go through getVersion, so "v1.2.3" and "1.2.3-rc" count as the same version
        // and their signatures merge.
        if (!getVersion().equals(otherEvidence.getVersion()))
            return;
        for (String sigType : otherEvidence.getSigMap().keySet()) {
            // Values are copied into this object's own set, creating it when the type is new here;
            // the other evidence's sets are only read.
            Set<String> mySigs = sigMap.get(sigType);
            Set<String> otherSigs = otherEvidence.getSigMap().get(sigType);
            if (mySigs == null) {
                mySigs = Sets.newHashSet();
                sigMap.put(sigType, mySigs);
            }
            mySigs.addAll(otherSigs);
        }

        // update sigCount
        this.sigCount = (long)sigMap.values().stream().map(Set::size).mapToInt(Integer::intValue).sum();
    }

    /**
     * No duplicate check is made, so adding the same descriptor twice lists it twice and counts it
     * twice.
     */
    public void addDownloadDescriptor(DownloadDescriptor downloadDescriptor) {
        downloads.add(downloadDescriptor);
        downloadCount++;
    }

    /**
     * Searches only the downloads attached to this evidence, delegating the matching to
     * DownloadDescriptor.
     */
    public Optional<DownloadDescriptor> findDownloadDescriptorBySignature(SignatureType sigType, String signatureValue) {
        return DownloadDescriptor.findBySignature(downloads, sigType, signatureValue);
    }

    /**
     * Like the signature search, but it also restricts the match to the given download release.
     */
    public Optional<DownloadDescriptor> findDownloadDescriptorBySignatureAndDownloadRelease(SignatureType sigType,
            String signatureValue, UUID downloadReleaseId) {
        return DownloadDescriptor.findBySignatureAndDownloadRelease(downloads, sigType, signatureValue,
                downloadReleaseId);
    }

    // return the best match percentage and set the primary download
    @JsonIgnore
    public double getMaxMatchPercentage() {

        // With no downloads the method returns 0 and leaves every field, and every download,
        // unchanged.
        if (null == downloads || downloads.isEmpty())
            return 0.0;
        
        // Each download gets its own percentage written back through setMatchPercentage, whether
        // or not it wins.
        double maxPercentage = 0.0;
        DownloadDescriptor primaryDownload = null;

        for (DownloadDescriptor download : downloads) {

            long matchSha1Count = download.getEquivalentMatchedSha1Count();
            // When the download has structure signatures and a file count, the file count is the
            // denominator. Otherwise the deep SHA-1 count is used.
            long downloadCountDenominator = download.hasStructureSigs() && download.getDeepFileCount() != null
                    ? download.getDeepFileCount() : download.getDeepSha1Count();

            // When downloadCount is 0 or the denominator is 0, the result is 100% instead of a
            // division. Otherwise it is, for example, 45 matched out of 50 files, giving 90.0.
            // Values above 100 are capped below.
            double matchPercentage = downloadCount == 0 || downloadCountDenominator == 0 ? 100.0
                    : (double) matchSha1Count / downloadCountDenominator * 100.0;

            if (matchPercentage > 100.0)
                matchPercentage = 100.0;

            download.setMatchPercentage(matchPercentage);

            // Example: downloads scoring 80, 90 and 90 in that order. The first is taken because
            // no primary exists yet, the second replaces it because it is higher, and the third
            // replaces it only if it has more files for its signature type.
            if (haveBetterDownload(download, primaryDownload, matchPercentage, maxPercentage)) {
                maxPercentage = matchPercentage;
                primaryDownload = download;
            }

        }
        // Only the winner is flagged as primary here; the other downloads' flags are left as they
        // were.
        if (primaryDownload != null) {
            this.downloadDeepFileCount = primaryDownload.getDeepFileCount();
            this.downloadDeepSha1Count = primaryDownload.getDeepSha1Count();
            this.downloadReleaseId = primaryDownload.getDownloadReleaseUuid();

            // From here on, sigCount and the deep statistics describe the primary download rather
            // than the signatures gathered in sigMap.
            this.sigCount = primaryDownload.getSignatureCount();
            this.deepSize = primaryDownload.getDeepSize();
            this.deepFileCount = primaryDownload.getDeepFileCount();
            this.deepDirCount = primaryDownload.getDeepDirectoryCount();
            this.equivalentMatchedSha1Count = primaryDownload.getEquivalentMatchedSha1Count();

            primaryDownload.setPrimaryDownloadForChannel(true);
        }
        return maxPercentage;
    }
    
    private boolean haveBetterDownload( DownloadDescriptor testDownload, DownloadDescriptor primaryDownload, double matchPercentage, double maxPercentage ) {
        // The first download is always accepted, and so is any later one while the best percentage
        // is still 0. With equal percentages, the download with more files for its signature type
        // wins. A strictly higher percentage also wins.
        if( matchPercentage > maxPercentage || maxPercentage == 0.0 || primaryDownload == null ) {
            return true;
        }
        if( matchPercentage == maxPercentage ) {
            // On a tie in both percentage and file count, the earlier download stays primary.
            return (testDownload.getFileCountForSignatureType() > primaryDownload.getFileCountForSignatureType());
        }
        return false;
    }

    public Long getSigCount() {
        return sigCount;
    }

    public void setSigCount(Long sigCount) {
        this.sigCount = sigCount;
    }

    public Long getDeepSize() {
        return deepSize;
    }

    public Long getDeepFileCount() {
        return deepFileCount;
    }

    public Long getDeepDirCount() {
        return deepDirCount;
    }

    /**
     * Returns the live map, so callers that change it change this evidence without sigCount being
     * recounted.
     */
    public Map<String, Set<String>> getSigMap() {
        return sigMap;
    }

    public Integer getComponentCount() {
        return componentCount;
    }

    public void setComponentCount(Integer componentCount) {
        this.componentCount = componentCount;
    }
    public void setDeepSize(Long deepSize) {
        this.deepSize = deepSize;
    }

    public void setDeepFileCount(Long deepFileCount) {
        this.deepFileCount = deepFileCount;
    }

    public void setDeepDirCount(Long deepDirCount) {
        this.deepDirCount = deepDirCount;
    }

    public Long getDownloadDeepFileCount() {
        return downloadDeepFileCount;
    }

    public void setDownloadDeepFileCount(Long downloadDeepFileCount) {
        this.downloadDeepFileCount = downloadDeepFileCount;
    }

    public Long getDownloadDeepSha1Count() {
        return downloadDeepSha1Count;
    }

    public void setDownloadDeepSha1Count(Long downloadDeepSha1Count) {
        this.downloadDeepSha1Count = downloadDeepSha1Count;
    }

    public Long getEquivalentMatchedSha1Count() {
        return equivalentMatchedSha1Count;
    }

    public void setEquivalentMatchedSha1Count(long equivalentMatchedSha1Count) {
        this.equivalentMatchedSha1Count = equivalentMatchedSha1Count;
    }

    public Double getTotalRank() {
        return totalRank;
    }

    public UUID getReleaseId() {
        return releaseId;
    }

    public UUID getDownloadReleaseId() {
        return downloadReleaseId;
    }

    public UUID getProjectUuid() {
        return projectUuid;
    }

    /**
     * This returns the first x.y.z run of digits found in version, for example "1.2.3" from
     * "v1.2.3-beta". It falls back to the raw version otherwise. The pattern is compiled on every
     * call, and a null version throws here.
     */
    public String getVersion() {
        Pattern p =  Pattern.compile(VERSION_REGEX);
        Matcher m = p.matcher(this.version); 
        if(m.find()) {
            return m.group(0);// get the first 
        }
        
        return version;
    }
    
    public String getPathMatch() {
        return pathMatch;
    }

    public String getProjectName() {
        return projectName;
    }

    public UUID getChannelReleaseId() {
        return channelReleaseId;
    }

    public String getChannelVersion() {
        return channelVersion;
    }
    
    @JsonIgnore
    public boolean isMultipleChannels() {
        return multipleChannels;
    }
    public void setMultipleChannels(boolean multipleChannels) {
        this.multipleChannels = multipleChannels;
    }
    
    public boolean isRepresentedInTheProjDescFileFragments() {
        return representedInTheProjDescFileFragments;
    }
    public void setRepresentedInTheProjDescFileFragments(boolean representedInTheProjDescFileFragments) {
        this.representedInTheProjDescFileFragments = representedInTheProjDescFileFragments;
    }
    /**
     * A null list gives an empty result. Matches are sorted with compareTo, so the heaviest weight
     * comes first, then the highest rank, then the lowest UUID.
     */
    public static List<VersionSigEvidence> findAllBySignature(List<VersionSigEvidence> vseList, SignatureType sigType, String signature) {
        List<VersionSigEvidence> evidenceList = new ArrayList<>();
        if (vseList == null) return evidenceList;

        for (VersionSigEvidence vse : vseList) {
            // Keys are the toString form of SignatureType, so lookups must use the same form.
            Set<String> sigSet = vse.getSigMap().get(sigType.toString());
            if (sigSet != null && sigSet.contains(signature))
                evidenceList.add(vse);
        }
        // The sort is skipped when nothing matched.
        if (evidenceList.isEmpty()) return evidenceList;
        
        Collections.sort(evidenceList);
        return evidenceList;
    }
    
    /**
     * An empty match list gives absent.
     */
    public static Optional<VersionSigEvidence> findBySignature(List<VersionSigEvidence> vseList, SignatureType sigType, String signature) {
        List<VersionSigEvidence> evidenceList = findAllBySignature(vseList, sigType, signature);
        if (evidenceList.isEmpty()) return Optional.absent();
        
        // The list is already sorted, so the first element is the highest-weighted evidence.
        return Optional.fromNullable(evidenceList.get(0));
    }
    
    /**
     * Unlike the signature searches, this keeps the list's order and returns the first match
     * rather than the strongest one; channelRelease must be non-null because equals is called on
     * it.
     */
    public static java.util.Optional<VersionSigEvidence> findOneByChannelRelease(List<VersionSigEvidence> evidenceList, UUID channelRelease) {
        return evidenceList.stream().filter(evidence -> channelRelease.equals(evidence.getChannelReleaseId())).findFirst();
    }
    
    /**
     * Same as the channel-release search, but it matches on the knowledge-base release id.
     */
    public static java.util.Optional<VersionSigEvidence> findOneByKbRelease(List<VersionSigEvidence> evidenceList, UUID kbRelease) {
        return evidenceList.stream().filter(evidence -> kbRelease.equals(evidence.getReleaseId())).findFirst();
    }
    
    /**
     * Uses the same string-keyed lookup as findAllBySignature, applied to this single evidence.
     */
    public boolean containsSignature(SignatureType signatureType, String signatureValue) {
        Set<String> signatures = getSigMap().get(signatureType.toString());
        if (signatures == null || signatures.isEmpty()) return false;
        
        return signatures.contains(signatureValue);
    }

    public VersionSigEvidence getParent() {
        return parent;
    }

    /**
     * This also adds the child to the parent's bomChildren. Setting the same parent twice adds a
     * duplicate, and changing parents does not remove the child from the old parent's list.
     */
    public void setParent(VersionSigEvidence parent) {
        this.parent = parent;
        if (parent != null) {
            parent.getBomChildren().add(this);
        }
    }
    
    /**
     * Depth-first search through bomChildren using equals. A different object with the same
     * project UUID and channel release therefore counts as found. The tree must contain no cycles,
     * because no visited set stops the recursion.
     */
    @JsonIgnore
    public boolean isAncestor(VersionSigEvidence potentialDescendant) {
        for (VersionSigEvidence vse : bomChildren) {
            if (vse.equals(potentialDescendant)) {
                return true;
            } else if (vse.isAncestor(potentialDescendant)) {
                return true;
            }
        }
        
        return false;
    }

    public List<VersionSigEvidence> getBomChildren() {
        return bomChildren;
    }

    public void setBomChildren(List<VersionSigEvidence> bomChildren) {
        this.bomChildren = bomChildren;
    }

    public int getDownloadCount() {
        return downloadCount;
    }  

    public List<DownloadDescriptor> getDownloads() {
        return downloads;
    }

    /**
     * Two evidences are equal when their project UUIDs match and their channel release ids match,
     * where two null channel release ids also match; projectUuid must be non-null on this side.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof VersionSigEvidence
            && projectUuid.equals(((VersionSigEvidence) o).getProjectUuid())
            && Objects.equals(channelReleaseId, ((VersionSigEvidence) o).getChannelReleaseId());
    }

    /**
     * Hashes the project UUID's string joined with the raw version, not the reduced form that
     * getVersion returns.
     */
    @Override
    public int hashCode() {
        return (projectUuid.toString() + version).hashCode();
    }

    /**
     * Calls getSigTypeWeight, so printing needs the same non-null sigMap, pathMatch, rank and
     * counts that the weight does.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).omitNullValues().add("projectName", projectName).add("version", version)
                .add("totalRank", totalRank).add("sigMap", sigMap).add("pathMatch", pathMatch)
                .add("sigWeight", getSigTypeWeight()).add("sigCount", sigCount).add("deepSize", deepSize)
                .add("deepFileCount", deepFileCount).add("deepDirCount", deepDirCount)
                .add("downloadDeepFileCount", downloadDeepFileCount).add("downloadDeepSha1Count", downloadDeepSha1Count)
                .add("componentCount", componentCount)
                .add("releaseId", releaseId).add("downloadReleaseId", downloadReleaseId).add("channelReleaseId", channelReleaseId)
                .add("projectUuid", projectUuid).add("channelVersion", channelVersion)
                .toString();
    }

    /**
     * Only the first type present in this order adds weight: deep with size, deep without size,
     * structure only, clean SHA-1, then SHA-1. Other types in sigMap are ignored. Example:
     * DEEP_WITH_SIZE with 3 values, deepFileCount 4 and a positive rank gives 4 * 30 * 3 = 360,
     * and a pathMatch of length 10 raises it to 3600. A rank of zero or below uses a multiplier of
     * 1.
     */
    @JsonIgnore
    public int getSigTypeWeight() {
        int retVal = 0;
        // The deep branches unbox deepFileCount and totalRank, and the structure branch unboxes
        // deepDirCount, so whichever branch runs needs those values to be non-null.
        if (sigMap.containsKey(SignatureType.DEEP_WITH_SIZE.toString()))
            retVal += deepFileCount * (totalRank > 0 ? 30 : 1) * sigMap.get(SignatureType.DEEP_WITH_SIZE.toString()).size();
        else if (sigMap.containsKey(SignatureType.DEEP_NO_SIZE.toString()))
            retVal += deepFileCount * (totalRank > 0 ? 5 : 1) * sigMap.get(SignatureType.DEEP_NO_SIZE.toString()).size();
        else if (sigMap.containsKey(SignatureType.STRUCTURE_ONLY.toString())) {
            // structure-only weight is not scaled by the path match
            retVal += deepDirCount * sigMap.get(SignatureType.STRUCTURE_ONLY.toString()).size();
            // Returning early here keeps the structure-only weight out of the pathMatch scaling
            // below.
            return retVal;
        }
        else if (sigMap.containsKey(SignatureType.MATCH_CLEAN_SHA1.toString()))
            retVal += 1 * sigMap.get(SignatureType.MATCH_CLEAN_SHA1.toString()).size();
        else if (sigMap.containsKey(SignatureType.MATCH_SHA1.toString()))
            retVal += 1 * sigMap.get(SignatureType.MATCH_SHA1.toString()).size();

        // Multiplying by the length of pathMatch makes longer path evidence dominate the weight.
        // An empty pathMatch leaves the weight unscaled rather than zeroing it.
        if (pathMatch.length() > 0)
            retVal *= pathMatch.length();
        return retVal;
    }

    @JsonIgnore
    public UUID getMostSpecificId() {
        if (getChannelReleaseId() != null)
            return getChannelReleaseId();

        if (getReleaseId() != null)
            return getReleaseId();

        return getProjectUuid();
    }

    @Override
    public int compareTo(VersionSigEvidence that) {
        // order by highest signature type weight, highest rank, then most specific uuid

        if (this.getSigTypeWeight() < that.getSigTypeWeight())
            return 1;

        if (this.getSigTypeWeight() > that.getSigTypeWeight())
            return -1;

        // Example: weights 50 and 20 put the 50 first whatever the ranks are; with equal weights,
        // ranks 0.7 and 0.3 put 0.7 first.
        if (this.getTotalRank() < that.getTotalRank())
            return 1;

        if (this.getTotalRank() > that.getTotalRank())
            return -1;

        // When weight and rank are equal, ascending UUID order decides, so the result is 0 only
        // when the two most specific ids are equal.
        return getMostSpecificId().compareTo(that.getMostSpecificId());
    }

}

/*
 * Holds the results of one signature scan and turns them into BDIO values: the host, base
 * directory, scanner and signature versions, timing, and the scanned directory nodes and file
 * leaves. metadata() builds the document header, rootObject() the top-level Project or
 * FileCollection, and nodes() and leaves() one File per scanned entry. Every file id is a file URI
 * built from hostName, baseDir and a "scanNode-" id, so the root's base and each entry's id share
 * one naming scheme. All state is set in the constructor and is not changed afterwards by this
 * class.
 */
package com.garnorio.scan.cli.impl.siggen;

import com.garnorio.bdio2.Bdio;
import com.garnorio.bdio2.BdioMetadata;
import com.garnorio.bdio2.LegacyUtilities;
import com.garnorio.bdio2.model.File;
import com.garnorio.bdio2.model.FileCollection;
import com.garnorio.bdio2.model.Project;
import com.garnorio.common.base.ExtraStrings;
import com.garnorio.common.value.Digest;
import com.garnorio.common.value.Product;
import com.garnorio.common.value.ProductList;
import com.garnorio.scan.fsscanner.api.SigGenScanNode;
import com.garnorio.scan.tool.api.ClientSignatureType;
import com.garnorio.scan.tool.api.NodeType;
import com.garnorio.scan.tool.api.SigGenScanLeaf;
import com.google.common.collect.ImmutableList;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public final class SigGenScanBdioContainer {
    private final String baseDir;
    @Nullable
    private final String hostName;
    @Nullable
    private final String name;
    private final String scannerVersion;
    private final String signatureVersion;
    private final String ownerEntityKeyToken;
    @Nullable
    private final ZonedDateTime createdOn;
    @Nullable
    private final Long timeToScan;
    private final List<SigGenScanNode> scanNodeList;
    private final List<SigGenScanLeaf> scanLeafList;
    @Nullable
    private String project;
    @Nullable
    private String release;
    @Nullable
    private Long matchConfidenceThreshold;
    private String correlationId;

    public SigGenScanBdioContainer(String baseDir, String hostName, String name, String scannerVersion, String signatureVersion, String ownerEntityKeyToken, Date createdOn, Long timeToScan,
            List<SigGenScanNode> scanNodeList, List<SigGenScanLeaf> scanLeafList, String project, String release, String correlationId, Long matchConfidenceThreshold) {
        // baseDir goes through removeSuffix with "/" before it is used in every URI and in the
        // fallback name.
        this.baseDir = ExtraStrings.removeSuffix(baseDir, "/");
        this.hostName = hostName;
        this.name = name;
        this.scannerVersion = scannerVersion;
        this.signatureVersion = signatureVersion;
        this.ownerEntityKeyToken = ownerEntityKeyToken;
        // The Date is re-expressed as a UTC ZonedDateTime, so the creation time and capture
        // interval carry an explicit offset; null stays null.
        this.createdOn = createdOn != null ? createdOn.toInstant().atZone(ZoneOffset.UTC) : null;
        this.timeToScan = timeToScan;
        // Null lists become empty immutable lists, so nodes() and leaves() can stream them without
        // null checks.
        this.scanNodeList = scanNodeList == null ? ImmutableList.of() : scanNodeList;
        this.scanLeafList = scanLeafList == null ? ImmutableList.of() : scanLeafList;
        this.project = project;
        this.release = release;
        this.matchConfidenceThreshold = matchConfidenceThreshold;
        this.correlationId = correlationId;
    }

    /**
     * The capture interval runs from createdOn to createdOn plus timeToScan milliseconds. For
     * example, timeToScan 90000 ends it 90 seconds later, and if either value is null the end is
     * null. The publisher list names the scan client first, then this package's emitter class with
     * its implementation version.
     */
    public BdioMetadata metadata() {
        // When the Optional from ofEmpty(name) is empty, the id falls back to the file URI for
        // hostName and baseDir, and the name to hostName#baseDir. For example, host "build1" and
        // baseDir "/src" give the name "build1#/src".
        Optional<String> localName = ExtraStrings.ofEmpty(name);

        // @formatter:off
        return new BdioMetadata()
                .id(localName.map(n -> LegacyUtilities.toNameUri(n)).orElseGet(() -> LegacyUtilities.toFileUri(hostName, baseDir, null)))
                .matchConfidenceThreshold(matchConfidenceThreshold)
                .correlationId(correlationId)
                .name(localName.orElseGet(() -> hostName + "#" + baseDir))
                .scanType(Bdio.ScanType.SIGNATURE)
                .creator(null, hostName) // No tool name
                .creationDateTime(createdOn)
                .captureInterval(
                        createdOn,
                        createdOn != null && timeToScan != null ? createdOn.plus(timeToScan, ChronoUnit.MILLIS) : null
                )
                .publisher(new ProductList.Builder()
                        .addProduct(scanClient())
                        .addProduct(new Product.Builder().simpleName(SigGenScanContainerViewEmitter.class).implementationVersion(SigGenScanContainerViewEmitter.class).build())
                        .build());
        // @formatter:on
    }

    public Map<String, Object> rootObject() {
        // The root id uses the "root" segment, while its base points at node id 0, i.e.
        // "scanNode-0", the same URI nodes() gives the scan node whose id is 0.
        String id = LegacyUtilities.toFileUri(hostName, baseDir, "root");

        File base = new File(LegacyUtilities.toFileUri(hostName, baseDir, getNodeId(0)));

        // A project name selects a Project carrying that name, release as its version, and the
        // base. With no project, a FileCollection holding only the base is returned, and release
        // is unused.
        if (project != null) {
            return new Project(id)
                    .name(project)
                    .version(release)
                    .base(base);
        } else {
            return new FileCollection(id)
                    .base(base);
        }
    }

    /**
     * One File per scan leaf, always typed as a regular file and without the distance and
     * directory-count fields that nodes() sets; the mapping runs only as the stream is consumed.
     */
    public Stream<Map<String, Object>> leaves() {
        return scanLeafList.stream().map(scanLeaf -> {
            // Leaf ids use the same "scanNode-" numbering as node ids.
            String id = LegacyUtilities.toFileUri(hostName, baseDir, getNodeId(scanLeaf.getId()));

            File file = new File(id)
                    .parentId((long) scanLeaf.getParentId())
                    .uri(scanLeaf.getUri())
                    .archiveContext(scanLeaf.getArchiveContext())
                    .path(scanLeaf.getPath())
                    .nodeName(scanLeaf.getName())
                    .byteCount(scanLeaf.getSize())
                    .fileSystemType(mapToBdioType(NodeType.FILE))
                    .fingerprint(mapSignaturesToBdioFingerprint(scanLeaf.getSignatures()));

            return file;
        });
    }

    /**
     * Each scan node becomes a File with its own mapped type, plus depth and count fields widened
     * to long; as with leaves(), the mapping runs only as the stream is consumed.
     */
    public Stream<Map<String, Object>> nodes() {
        return scanNodeList.stream().map(scanNode -> {
            String id = LegacyUtilities.toFileUri(hostName, baseDir, getNodeId(scanNode.getId()));

            File file = new File(id)
                    .parentId((long) scanNode.getParentId())
                    .uri(scanNode.getUri())
                    .archiveContext(scanNode.getArchiveContext())
                    .path(scanNode.getPath())
                    .nodeName(scanNode.getName())
                    .byteCount(scanNode.getSize())
                    .fileSystemType(mapToBdioType(scanNode.getType()))
                    .distanceFromRoot((long) scanNode.getDistanceFromRoot())
                    .distanceFromInnerRoot((long) scanNode.getDistanceFromInnerRoot())
                    .shallowDirectoryCount((long) scanNode.getShallowDirectoryCount())
                    .deepDirectoryCount((long) scanNode.getDeepDirectoryCount())
                    .deepFileCount((long) scanNode.getDeepFileCount())
                    .fingerprint(mapSignaturesToBdioFingerprint(scanNode.getSignatures()));

            return file;
        });
    }

    /**
     * UNKNOWN and any unlisted value fall back to NodeType.UNKNOWN's own string rather than a BDIO
     * file-system type.
     */
    private String mapToBdioType(NodeType nodeType) {
        switch (nodeType) {
        case FILE:
            return Bdio.FileSystemType.REGULAR.toString();
        case DIRECTORY:
            return Bdio.FileSystemType.DIRECTORY.toString();
        case ARCHIVE:
            return Bdio.FileSystemType.DIRECTORY_ARCHIVE.toString();
        case UNKNOWN:
        default:
            return NodeType.UNKNOWN.toString();
        }
    }

    /**
     * Each signature entry becomes a Digest named by algorithmName. An empty map yields null
     * instead of an empty list, so an entry with no signatures gets a null fingerprint.
     */
    private List<Digest> mapSignaturesToBdioFingerprint(Map<ClientSignatureType, String> signatures) {
        if (signatures.isEmpty()) {
            return null;
        }

        return signatures.entrySet().stream()
                .map(e -> new Digest.Builder().algorithm(algorithmName(e.getKey())).value(e.getValue()).build())
                .collect(Collectors.collectingAndThen(Collectors.toList(), l -> l.isEmpty() ? null : l));
    }

    /**
     * Translates signature types to algorithm labels, e.g. FILE_CLEAN_SHA1 to "sha1-ascii"; any
     * unlisted type gives "unknown".
     */
    private static String algorithmName(ClientSignatureType signatureType) {
        switch (signatureType) {
        case FILE_SHA1:
            return "sha1";
        case FILE_MD5:
            return "md5";
        case FILE_CLEAN_SHA1:
            return "sha1-ascii";
        case SHALLOW_NO_SIZE:
            return "shallow-no-size";
        case SHALLOW_WITH_SIZE:
            return "shallow-with-size";
        case STRUCTURE_ONLY:
            return "structure-only";
        case DEEP_NO_SIZE:
            return "deep-no-size";
        case DEEP_WITH_SIZE:
            return "deep-with-size";
        default:
            return "unknown";
        }
    }

    /**
     * Example: id 7 gives "scanNode-7", the last segment of that entry's file URI.
     */
    private String getNodeId(int id) {
        return "scanNode-" + id;
    }

    private Product scanClient() {
        Product.Builder scanClient = new Product.Builder().name("ScanClient").version(scannerVersion).addCommentText("signature %s", signatureVersion);
        // The client's comment always holds the signature version. An owner token starting with
        // "SP#" adds "snippets", one starting with "SG#" adds "string_search", and a null or other
        // token adds nothing.
        if ((ownerEntityKeyToken != null) && ownerEntityKeyToken.startsWith("SP#")) {
            scanClient.addCommentText("snippets");
        } else if ((ownerEntityKeyToken != null) && ownerEntityKeyToken.startsWith("SG#")) {
            scanClient.addCommentText("string_search");
        }

        return scanClient.build();
    }
}

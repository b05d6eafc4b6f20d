package com.garnorio.scan.fsscanner.impl;

import com.garnorio.common.value.HID;
import com.garnorio.scan.tool.api.ClientSignatureType;
import com.garnorio.scan.api.NodeType;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.net.UrlEscapers;

import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Func1;

/**
 * Converts {@link Asset}s into {@link ScanNode}s.
 */
public final class ScanNodeConverter implements Func1<Asset, ScanNode> {

    /**
     * Number of leading name segments skipped before extensions are matched; with 1, "lib.tar.gz"
     * yields "tar" and "gz", and a name with no dot yields nothing.
     */
    private static final int SKIP_HASH_SIZE = 1;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Function<Asset, Long> getIdentifier;

    private final Function<Asset, Long> getParentId;

    private final ImmutableSet<HID> roots;

    private final SetMultimap<ClientSignatureType, String> signatureWhiteList;

    private final boolean dropParentIdentifiers;

    private ScanNodeConverter(Function<Asset, Long> getIdentifier, Function<Asset, Long> getParentId, Set<HID> roots,
            SetMultimap<ClientSignatureType, String> signatureWhiteList, boolean dropParentIdentifiers) {
        this.getIdentifier = Objects.requireNonNull(getIdentifier, "Get identifier function must be initialized");
        this.getParentId = Objects.requireNonNull(getParentId, "Get parent id function must be initialized");
        // Roots and white list are copied into immutable collections, so later changes to the
        // caller's arguments never affect this converter.
        this.roots = ImmutableSet.copyOf(roots);
        this.signatureWhiteList = ImmutableSetMultimap.copyOf(signatureWhiteList);
        this.dropParentIdentifiers = dropParentIdentifiers;
    }

    /**
     * Creates a new converter with the given fields.
     *
     * @param getIdentifier
     *            the function to access a node's identifier
     * @param getParentId
     *            the function to access a node's parent id
     * @param roots
     *            the root HIDs for HID relativization
     * @param signatureWhiteList
     *            the signatures to retain for filtering
     * @param dropParentIdentifiers
     *            whether or not to drop parent identifiers
     */
    public static ScanNodeConverter create(Function<Asset, Long> getIdentifier, Function<Asset, Long> getParentId,
            Set<HID> roots, SetMultimap<ClientSignatureType, String> signatureWhiteList, boolean dropParentIdentifiers) {
        return new ScanNodeConverter(getIdentifier, getParentId, roots, signatureWhiteList, dropParentIdentifiers);
    }

    /**
     * Creates a {@link ScanNode} from the properties of the given node.
     */
    @Override
    public ScanNode call(Asset asset) {
        HID hid = asset.get(StandardAssetAttributes.HID);
        Long id = this.getIdentifier.apply(asset);
        Long parentId = this.getParentId.apply(asset);
        NodeType type = getNodeType(asset);
        String name = hid.getName();
        String path = getPath(hid, parentId, type);
        long size = asset.get(StandardAssetAttributes.SIZE, 0L);
        String archiveUri = getArchiveUri(hid, parentId, type);
        String uri = hid.toUriString();
        DateTime lastModifiedOn = toDateTime(asset, StandardAssetAttributes.LAST_MODIFIED_TIME);
        DateTime createdOn = toDateTime(asset, StandardAssetAttributes.CREATION_TIME);
        Map<ClientSignatureType, String> clientSignatures = getClientSignatures(asset,
                getAllowedClientSignatureTypes(hid));

        // Symbolic links always report size 0, whatever the SIZE attribute holds; their signatures
        // are still taken from the asset's own SIZE attribute.
        if (asset.check(StandardAssetAttributes.IS_SYMBOLIC_LINK)) {
            size = 0;
        }
        // Dropping happens after path and archive URI were computed, so those still reflect the
        // real parent id.
        if (this.dropParentIdentifiers) {
            parentId = null;
        }
        ScanNode scanNode = new ScanNode(id, parentId, type, name, path, size, archiveUri, uri, lastModifiedOn,
                createdOn, clientSignatures);

        if (type == NodeType.ARCHIVE) {
            this.logger.debug("isArchive():true for path:'{}'", hid.getPath());
        }

        return scanNode;
    }

    /**
     * Returns the type of the given node: directory, archive or otherwise file.
     */
    public NodeType getNodeType(Asset asset) {
        // A directory check comes first, so an asset flagged as both directory and archive is
        // typed as a directory.
        if (asset.check(StandardAssetAttributes.IS_DIRECTORY)) {
            return NodeType.DIRECTORY;
        } else if (asset.check(StandardAssetAttributes.IS_ARCHIVE)) {
            return NodeType.ARCHIVE;
        }
        return NodeType.FILE;
    }

    /**
     * Returns the path of the given node, or "/" if the node has no parent id.
     */
    public String getPath(HID hid, Long parentId, NodeType nodeType) {
        // A null parent marks the scan root, a parent id of 0 marks a top-level node, and a root
        // HID inside a container takes its container's path.
        if (parentId == null) {
            return "/";
        } else if (Objects.equals(parentId, 0L)) {
            return hid.hasContainer() ? hid.getContainer().getPath() : hid.getName();
        } else if (hid.isRoot() && hid.hasContainer()) {
            return hid.getContainer().getPath();
        }
        String path = getRelativePath(hid);
        // Directory paths always end in "/" so they are distinguishable from files with the same
        // name.
        if (nodeType == NodeType.DIRECTORY && !path.endsWith("/")) {
            path += "/";
        }
        return path;
    }

    /**
     * Returns the relativized path of the given node.
     */
    public String getRelativePath(HID hid) {
        // Each root may or may not contain the HID; roots that don't are expected to yield null,
        // which is removed below.
        Set<String> relativePaths = Sets.newHashSetWithExpectedSize(this.roots.size());
        for (HID root : this.roots) {
            relativePaths.add(root.getRelativizedPath(hid));
        }
        relativePaths.remove(null);
        // When no root contains the HID, the full path is used unchanged.
        if (relativePaths.isEmpty()) {
            return hid.getPath();
        }
        // Overlapping roots that give different relative paths are rejected with
        // IllegalStateException rather than picking one arbitrarily.
        Preconditions.checkState(relativePaths.size() == 1, "multiple relative paths possible: %s", relativePaths);
        return Iterables.getOnlyElement(relativePaths);
    }

    /**
     * Returns the archive URI for the given node, with each path segment escaped.
     */
    public String getArchiveUri(HID hid, Long parentId, NodeType nodeType) {
        StringBuilder archiveUri = new StringBuilder();
        if (parentId != null) {
            // Non-archive nodes are located by their enclosing container; an archive node starts
            // from itself.
            HID archiveHid = nodeType != NodeType.ARCHIVE ? hid.getContainer() : hid;
            while (archiveHid != null && !this.roots.contains(archiveHid)) {
                // Walks outward to the first root, prepending each container's relative path with
                // "!/" as separator; only "!" is added when the text already starts with "/", so
                // no double slash appears.
                archiveUri.insert(0, (archiveUri.length() > 0 && archiveUri.charAt(0) == '/') ? "!" : "!/");
                archiveUri.insert(0, getRelativePath(archiveHid));
                archiveHid = archiveHid.getContainer();
            }
        } else if (!this.roots.isEmpty()) {
            // Without a parent id, the directory URI of the first root is used, e.g. a root of
            // file:/scan/a.zip gives file:/scan/.
            archiveUri.append(Iterables.getFirst(this.roots, null).toUri().resolve(".").normalize());
        }
        // Each "/"-separated segment is escaped separately so the slashes themselves stay literal.
        return Joiner.on('/').join(Iterables.transform(Splitter.on('/').split(archiveUri),
                UrlEscapers.urlPathSegmentEscaper().asFunction()));
    }

    /**
     * Returns the client signatures types for which to calculate signatures for the given <code>hid</code> from the
     * specified white list.
     *
     * @param hid
     *            the <code>hid</code> for which to derive the applicable client signature types
     * @return the allowed client signature types for the <code>hid</code>
     */
    private Set<ClientSignatureType> getAllowedClientSignatureTypes(HID hid) {
        EnumSet<ClientSignatureType> allowedTypes = EnumSet.noneOf(ClientSignatureType.class);
        for (ClientSignatureType type : ClientSignatureType.values()) {
            // A "*" entry enables a signature type for every file regardless of extension.
            if (this.signatureWhiteList.containsEntry(type, "*")) {
                allowedTypes.add(type);
            }
        }
        // Extensions are lowercased, so white list entries must be lowercase to match.
        for (String ext : Iterables.skip(Splitter.on('.').split(hid.getName()), SKIP_HASH_SIZE)) {
            ext = ext.toLowerCase();
            // Only types not yet allowed are checked, so each type is added at most once.
            for (ClientSignatureType type : EnumSet.complementOf(allowedTypes)) {
                if (this.signatureWhiteList.containsEntry(type, ext)) {
                    allowedTypes.add(type);
                }
            }
        }
        // Content of RPM, Alpine and Debian packages and of Docker layers always gets the un-clean SHA-1 signature.
        if (!allowedTypes.contains(ClientSignatureType.FILE_SHA1)
                && (ExactMatchPaths.isRpmContents().apply(hid) || ExactMatchPaths.isAlpinePackageContents().apply(hid)
                        || ExactMatchPaths.isDebianPackageContents().apply(hid)
                        || ExactMatchPaths.isDockerLayerContents().apply(hid))) {
            allowedTypes.add(ClientSignatureType.FILE_SHA1);
        }
        return allowedTypes;
    }

    /**
     * Returns the {@link DateTime} associated with the given attribute of the node, or null if an invalid value is
     * associated with the attribute.
     */
    @Nullable
    private static DateTime toDateTime(Asset asset, Asset.Key<Long> key) {
        long value = asset.get(key, 0L);
        // Values of 0 (missing) and 1 are treated as no timestamp and give null.
        return value > 1 ? new DateTime(value) : null;
    }

    /**
     * Returns the allowed client signatures based on the allowed types available for the node.
     *
     * @param allowedTypes
     *            the allowed signature types
     */
    private static Map<ClientSignatureType, String> getClientSignatures(Asset asset,
            Set<ClientSignatureType> allowedTypes) {
        ImmutableMap.Builder<ClientSignatureType, String> clientSignatureBuilder = ImmutableMap.builder();
        // Assets with size 0 or 1 get no signatures at all, even if hashes are present.
        if (asset.get(StandardAssetAttributes.SIZE, 0L) > 1) {
            if (asset.get(StandardAssetAttributes.MD5) != null && allowedTypes.contains(ClientSignatureType.FILE_MD5)) {
                clientSignatureBuilder.put(ClientSignatureType.FILE_MD5,
                        asset.get(StandardAssetAttributes.MD5).toString());
            }
            if (asset.get(StandardAssetAttributes.SHA1) != null
                    && allowedTypes.contains(ClientSignatureType.FILE_SHA1)) {
                clientSignatureBuilder.put(ClientSignatureType.FILE_SHA1,
                        asset.get(StandardAssetAttributes.SHA1).toString());
            }
            if (asset.get(StandardAssetAttributes.SHA1_ASCII_PRINTABLE) != null
                    && allowedTypes.contains(ClientSignatureType.FILE_CLEAN_SHA1)) {
                clientSignatureBuilder.put(ClientSignatureType.FILE_CLEAN_SHA1,
                        asset.get(StandardAssetAttributes.SHA1_ASCII_PRINTABLE).toString());
            }
        }
        return clientSignatureBuilder.build();
    }

}

/*
 * Walks a file tree node by node and turns each visited node into a ScanNode with a sequential id,
 * its parent's id, its size, optional dates and optional MD5, SHA-1 and whitespace-stripped SHA-1
 * signatures. visitPre and visitLeaf both go through visit, which appends each result to the
 * shared node list; visitPost hands back the parent it was given. An exception during a visit is
 * recorded as a ScanProblem by visitFailed rather than thrown, and that visit returns null.
 * collectHash decides for each signature whether to hash, using a minimum size and an extension
 * whitelist. The id counter and the result lists keep growing across calls, so one instance serves
 * one walk.
 */
package com.garnorio.scan.fsscanner.impl;

import com.garnorio.scan.fsscanner.util.FileDateUtil;
import com.garnorio.scan.fsscanner.util.HashUtil;
import com.garnorio.scan.fsscanner.util.ProblemUtil;
import com.garnorio.scan.scanner.api.ClientSignatureType;
import com.garnorio.scan.scanner.api.Problem;
import com.garnorio.scan.scanner.api.ScanNode;
import com.garnorio.scan.scanner.api.ScanProblem;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a not thread safe, single use ONLY visitor to walk a file system
 * collecting ScanNode objects. There are a few options to tailor the visitor:
 * hash white lists ("*" matches every extension), which signatures to
 * generate, whether to collect file dates, and the minimum file size for
 * hashing. Failures are recorded as ScanProblem objects.
 */
@NotThreadSafe
public class ScanNodeVisitor implements INodeVisitor<ScanNode> {
    /**
     * Files smaller than this many bytes get no hash signatures: a 32-byte file is skipped and a
     * 33-byte file is hashed.
     */
    private static final int DEFAULT_MIN_FILE_SIZE_FOR_HASHING = 33;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Next id to hand out. It starts at 0 and grows by one per getNextId call, so ids are unique
     * only within this instance.
     */
    private long id = 0;

    private final List<ScanNode> nodes = Lists.newArrayList();

    private final List<ScanProblem> problems = Lists.newArrayList();

    /**
     * Set when a visit fails for a node with a null parent. Each such failure overwrites the
     * earlier value.
     */
    private ScanProblem parentProblem;

    private final Collection<String> hashWhiteList;

    private final Collection<String> cleanHashWhiteList;

    /**
     * True when the plain whitelist holds "*", which makes the MD5 and SHA-1 checks ignore
     * extensions; cleanHashAll does the same for the whitespace-stripped hash.
     */
    private final boolean hashAll;

    private final boolean cleanHashAll;

    private final boolean hashAllDefault = false;

    private final boolean generateMd5;

    private final boolean generateSha1;

    private final boolean generateCleanSha1;

    private final boolean collectFileDates;

    private final int minFileSizeForHashCollection;

    /**
     * Both whitelists are empty and "*" is not set, so although SHA-1 and clean SHA-1 are switched
     * on, collectHash rejects every file and those signatures come out null.
     */
    public ScanNodeVisitor() {
        hashWhiteList = ImmutableSet.of();
        cleanHashWhiteList = ImmutableSet.of();
        hashAll = hashAllDefault;
        cleanHashAll = hashAllDefault;
        generateMd5 = false;
        generateSha1 = true;
        generateCleanSha1 = true;
        collectFileDates = false;
        minFileSizeForHashCollection = DEFAULT_MIN_FILE_SIZE_FOR_HASHING;
    }

    /**
     * Keeps file dates off and uses the default minimum size for hashing.
     */
    public ScanNodeVisitor(final String[] hashWhiteListArray, final String[] cleanHashWhiteListArray, final boolean generateMd5,
            final boolean generateSha1, final boolean generateCleanSha1) {
        this(hashWhiteListArray, cleanHashWhiteListArray, generateMd5, generateSha1, generateCleanSha1, false, DEFAULT_MIN_FILE_SIZE_FOR_HASHING);
    }

    /**
     * Uses a minimum hashing size of 33 bytes, the same as the default.
     */
    public ScanNodeVisitor(final String[] hashWhiteListArray, final String[] cleanHashWhiteListArray, final boolean generateMd5,
            final boolean generateSha1, final boolean generateCleanSha1, final boolean collectFileDates) {
        this(hashWhiteListArray, cleanHashWhiteListArray, generateMd5, generateSha1, generateCleanSha1, collectFileDates, 33);
    }

    public ScanNodeVisitor(final String[] hashWhiteListArray, final String[] cleanHashWhiteListArray, final boolean generateMd5,
            final boolean generateSha1, final boolean generateCleanSha1, final boolean collectFileDates, final int minFileSizeForHashCollection) {
        this.generateMd5 = generateMd5;
        this.generateSha1 = generateSha1;
        this.generateCleanSha1 = generateCleanSha1;
        this.collectFileDates = collectFileDates;
        // A null array means no extension qualifies and "*" is not set; otherwise the entries go
        // into a set, so lookups match exact, case-sensitive strings.
        if (hashWhiteListArray == null) {
            hashWhiteList = Collections.EMPTY_SET;
            hashAll = false;
        } else {
            hashWhiteList = Sets.newHashSet(hashWhiteListArray);
            hashAll = hashWhiteList.contains("*");
        }
        if (cleanHashWhiteListArray == null) {
            cleanHashWhiteList = Collections.EMPTY_SET;
            cleanHashAll = false;
        } else {
            cleanHashWhiteList = Sets.newHashSet(cleanHashWhiteListArray);
            cleanHashAll = cleanHashWhiteList.contains("*");
        }
        this.minFileSizeForHashCollection = minFileSizeForHashCollection;
    }

    public int getMinFileSizeForHashCollection() {
        return minFileSizeForHashCollection;
    }

    public List<ScanNode> getScanNodes() {
        return nodes;
    }

    public ScanProblem getContainerProblem() {
        return parentProblem;
    }

    public List<ScanProblem> getScanNodeProblems() {
        return problems;
    }

    private long getNextId() {
        return id++;
    }

    @Override
    public ScanNode visitPre(final Node node, final ScanNode parent) throws IOException {
        return visit(node, parent);
    }

    @Override
    public ScanNode visitLeaf(final Node node, final ScanNode parent) throws IOException {
        return visit(node, parent);
    }

    @Override
    public ScanNode visitPost(final ScanNode parent) {
        return parent;
    }

    /**
     * Builds one ScanNode. On any failure visitFailed records a problem and null is returned, so
     * callers must handle a null child.
     */
    private ScanNode visit(final Node node, final ScanNode parent) {
        ScanNode child = null;
        Path path = null;
        try {
            path = node.getPath();
            logger.debug("visit: path:'{}'", path);
            // The root "/" has no file name, so it keeps "/" as its name and takes the file
            // store's name as its path string; every other node uses its full path.
            final String name = ("/".equals(path.toString()) ? "/" : cleanName(path.getFileName().toString()));
            final String pathS = ("/".equals(path.toString()) ? Files.getFileStore(path).name() : path.toString());
            final Long parentId = (parent == null) ? null : parent.getId();
            // Directories get size 0 and are never read for a size.
            final long size = node.isDirectory() ? 0 : Files.size(path);
            DateTime createdOn = null;
            DateTime lastModifiedOn = null;
            if (collectFileDates) {
                lastModifiedOn = FileDateUtil.getModifiedOn(path);
                createdOn = FileDateUtil.getCreatedOn(path);
            }
            // Only the signature types that are switched on get a key; when collectHash declines a
            // file the key is still present, mapped to null.
            final Map<ClientSignatureType, String> clientSignatures = Maps.newHashMap();
            if (generateMd5) {
                clientSignatures.put(ClientSignatureType.FILE_MD5, collectMd5(node, name, size));
            }
            if (generateSha1) {
                clientSignatures.put(ClientSignatureType.FILE_SHA1, collectSha1(node, name, size));
            }
            if (generateCleanSha1) {
                clientSignatures.put(ClientSignatureType.FILE_CLEAN_SHA1, collectSha1WhitespaceRemovedContent(node, name, size));
            }
            // The id is drawn only after dates and hashes have been read, so a failure in those
            // earlier steps does not use up an id.
            child = new ScanNode(getNextId(), parentId, node.getType(), name, pathS, size, getArchiveUri(node), lastModifiedOn, createdOn, clientSignatures);
            nodes.add(child);
        } catch (final Exception e) {
            logger.debug("visit: Exception: ", e);
            visitFailed(node, parent, e);
        } finally {
            logger.debug("visit: path:'{}' - child:'{}'", path, child);
        }
        return child;
    }

    private String collectMd5(final Node node, final String fullFileName, final long size) throws IOException {
        if (collectHash(node, fullFileName, size, hashWhiteList, hashAll)) {
            return HashUtil.md5(node.getPath());
        }
        return null;
    }

    private String collectSha1(final Node node, final String fullFileName, final long size) throws IOException {
        if (collectHash(node, fullFileName, size, hashWhiteList, hashAll)) {
            return HashUtil.sha1(node.getPath());
        }
        return null;
    }

    private String collectSha1WhitespaceRemovedContent(final Node node, final String fullFileName, final long size) throws IOException {
        if (collectHash(node, fullFileName, size, cleanHashWhiteList, cleanHashAll)) {
            return HashUtil.sha1WhiteSpaceRemoved(node.getPath(), Charset.forName("UTF-8"));
        }
        return null;
    }

    /**
     * Directories are never hashed, and neither are files below the minimum size. Past those
     * checks, any file qualifies when the "*" flag is set, and otherwise only if its extension is
     * in the whitelist. Example: a 40-byte "libfoo.so" with whitelist {"so"} has extension "so"
     * and returns true; "README" has an empty extension and returns false unless "" is listed.
     */
    private boolean collectHash(final Node node, final String fullFileName, final long size, final Collection<String> whiteList, final boolean all) throws IOException {
        if (!node.isDirectory()) {
            if (size >= minFileSizeForHashCollection) {
                if (all) {
                    return true;
                }
                final String fileExtension = com.google.common.io.Files.getFileExtension(fullFileName);
                if (whiteList.contains(fileExtension)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops one trailing slash, e.g. "dir/" becomes "dir".
     */
    private String cleanName(final String fileName) {
        return fileName.endsWith("/") ? fileName.substring(0, fileName.length() - 1) : fileName;
    }

    private String getArchiveUri(final Node node) {
        if (node == null) {
            return null;
        }
        return (node.getArchiveUri() == null) ? null : node.getArchiveUri().toString();
    }

    @Override
    public void visitFailed(final Node child, final ScanNode parent, final Exception failure) {
        final Problem problem = ProblemUtil.createProblem(failure);
        final ScanProblem nodeProblem;

        if (parent == null) {
            logger.info("visit failure with null parent node specified: child {}, problem {}", child, problem);
            parentProblem = createScanProblem(child, null, problem, null);
            return;
        } else {
            logger.info("visit failure, child Node {}, parent ScanNode {}, problem {}", child, parent, problem);
            final Long nodeId = parent.getId();
            nodeProblem = createScanProblem(child, parent, problem, nodeId);
        }

        if (nodeProblem != null) {
            getScanNodeProblems().add(nodeProblem);
        }
    }

    /**
     * childProblem is false when either node is missing, or when the child's path string equals
     * the parent's stored path, which marks the failure as the parent's own. It stays true when
     * the child has no path.
     */
    private ScanProblem createScanProblem(final Node child, final ScanNode parent, final Problem problem, final Long nodeId) {
        final ScanProblem nodeProblem;

        if (parent == null || child == null) {
            nodeProblem = new ScanProblem(nodeId, problem, false);
        } else {
            boolean childProblem = true;
            if (child.getPath() != null) {
                final String path = child.getPath().toString();
                childProblem = !StringUtils.equals(path, parent.getPath());
            }
            nodeProblem = new ScanProblem(nodeId, problem, childProblem);
        }
        return nodeProblem;
    }

}

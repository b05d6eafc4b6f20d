/*
 * Builds a flat list of ScanNode records from a tree walk, giving each visited node a sequential
 * id and linking it to its parent's id. Pre-order and leaf visits both go through one visit
 * routine, which reads the size, optional dates and optional MD5 and SHA-1 digests; post visits
 * hand back the parent unchanged. Exceptions thrown while a node is built are not passed on but
 * turned into ScanProblem records. A failure under a parent is appended to the problem list, and
 * one with no parent becomes the container problem. The id counter and both lists are plain
 * mutable fields that grow across calls without synchronization.
 */
package com.garnorio.scan.scanner.impl;

import com.garnorio.scan.processor.api.ClientSignatureType;
import com.garnorio.scan.processor.api.Problem;
import com.garnorio.scan.processor.api.ScanNode;
import com.garnorio.scan.processor.api.ScanProblem;
import com.garnorio.scan.scanner.util.FileDateUtil;
import com.garnorio.scan.scanner.util.HashUtil;
import com.garnorio.scan.scanner.util.ProblemUtil;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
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

@NotThreadSafe
public class ScanNodeVisitor implements INodeVisitor<ScanNode> {
    /**
     * Files smaller than this many bytes get no digest, because collectHash tests size <
     * threshold: a 33-byte file is hashed and a 32-byte one is not.
     */
    private static final int DEFAULT_MIN_FILE_SIZE_FOR_HASHING = 33;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Next id to hand out; the first node gets 0, then 1, 2 and so on.
     */
    private long id = 0l;
    private final List<ScanNode> nodes = Lists.newArrayList();
    private final List<ScanProblem> problems = Lists.newArrayList();
    /**
     * Set only by a failure that has no parent node; a later parentless failure replaces the
     * earlier one.
     */
    private ScanProblem parentProblem;
    /**
     * File extensions without the dot that qualify for hashing; an entry of "*" turns on hashAll
     * instead.
     */
    private final Collection<String> hashWhiteList;
    private final boolean hashAll;
    private final boolean hashAllDefault = false;
    private final boolean generateMd5;
    private final boolean generateSha1;
    private final boolean collectFileDates;
    private final int minFileSizeForHashCollection;

    /**
     * With an empty whitelist and hashAll false, collectHash rejects every node, so the SHA-1 key
     * is stored with a null value.
     */
    public ScanNodeVisitor() {
        hashWhiteList = ImmutableSet.of();
        hashAll = hashAllDefault;
        generateMd5 = false;
        generateSha1 = true;
        collectFileDates = false; // change default if we want to generate dates during scan
        minFileSizeForHashCollection = DEFAULT_MIN_FILE_SIZE_FOR_HASHING;
    }

    /**
     * Delegates with date collection off and the default size threshold.
     */
    public ScanNodeVisitor(final String[] hashWhiteListArray, final boolean generateMd5, final boolean generateSha1) {
        this(hashWhiteListArray, generateMd5, generateSha1, false, DEFAULT_MIN_FILE_SIZE_FOR_HASHING);
    }

    public ScanNodeVisitor(final String[] hashWhiteListArray, final boolean generateMd5, final boolean generateSha1,
            final boolean collectFileDates) {
        this(hashWhiteListArray, generateMd5, generateSha1, collectFileDates, DEFAULT_MIN_FILE_SIZE_FOR_HASHING);
    }

    public ScanNodeVisitor(final String[] hashWhiteListArray, final boolean generateMd5, final boolean generateSha1,
            final boolean collectFileDates,
            final int minFileSizeForHashCollection) {
        this.generateMd5 = generateMd5;
        this.generateSha1 = generateSha1;
        this.collectFileDates = collectFileDates;
        // A null array means no extensions qualify and hashAll falls back to its default of false.
        if (hashWhiteListArray == null) {
            hashWhiteList = Collections.EMPTY_SET;
            hashAll = hashAllDefault;
        } else {
            // Lookup is case-sensitive: {"jar"} hashes "a.jar" but not "a.JAR", while {"jar","*"}
            // hashes every file that is large enough.
            hashWhiteList = Sets.newHashSet(hashWhiteListArray);
            hashAll = hashWhiteList.contains("*");
        }
        this.minFileSizeForHashCollection = minFileSizeForHashCollection;
    }

    public int getMinFileSizeForHashCollection() {
        return minFileSizeForHashCollection;
    }

    /**
     * Returns the live list, so the caller also sees nodes added by later visits.
     */
    public List<ScanNode> getScanNodes() {
        return nodes;
    }

    public ScanProblem getContainerProblem() {
        return parentProblem;
    }

    public List<ScanProblem> getScanNodeProblems() {
        return problems;
    }

    /**
     * Post-increment returns the current value and then advances it.
     */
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

    /**
     * Nothing is recorded after the children; returning the parent lets the walker carry on with
     * it.
     */
    @Override
    public ScanNode visitPost(final ScanNode parent) {
        return parent;
    }

    /**
     * Returns null when any step fails, after recording the failure through visitFailed.
     */
    private ScanNode visit(final Node node, final ScanNode parent) {
        ScanNode child = null;
        Path path = null;
        try {
            path = node.getPath();
            logger.debug("visit: path:'{}'", path);
            // The root is special-cased because Path.getFileName() returns null for a root path.
            final String name = "/".equals(path.toString()) ? "/" : cleanName(path.getFileName().toString());// XXX will this work for C:\\?
            // For the root, the path string is replaced by the name of the file store holding it.
            final String pathS = "/".equals(path.toString()) ? Files.getFileStore(path).name() : path.toString();
            // A top-level node gets no parent id.
            final Long parentId = parent == null ? null : parent.getId();
            // Directories record 0 bytes. Files.size can throw for an unreadable file, which sends
            // the node to visitFailed.
            final long size = node.isDirectory() ? 0L : Files.size(path);
            DateTime createdOn = null;
            DateTime lastModifiedOn = null;
            // Dates are read only when enabled; otherwise both stay null in the node.
            if (collectFileDates) {
                lastModifiedOn = FileDateUtil.getModifiedOn(path);
                createdOn = FileDateUtil.getCreatedOn(path);
            }
            // Keys exist only for enabled digest types, and a value is null when collectHash
            // rejects the file.
            final Map<ClientSignatureType, String> clientSignatures = Maps.newHashMap();
            if (generateMd5) {
                clientSignatures.put(ClientSignatureType.FILE_MD5, collectMd5(node, name, size));
            }
            if (generateSha1) {
                clientSignatures.put(ClientSignatureType.FILE_SHA1, collectSha1(node, name, size));
            }
            // The id is taken only after every read has succeeded, so a failed node uses up no id.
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
        if (collectHash(node, fullFileName, size)) {
            return HashUtil.md5(node.getPath());
        } else {
            return null;
        }
    }

    private String collectSha1(final Node node, final String fullFileName, final long size) throws IOException {
        if (collectHash(node, fullFileName, size)) {
            return HashUtil.sha1(node.getPath());
        } else {
            return null;
        }
    }

    /**
     * Checks run in this order: directories first, then the size threshold, then hashAll or the
     * extension lookup. For "lib.tar.gz" the extension is "gz", so the whitelist needs "gz".
     */
    private boolean collectHash(final Node node, final String fullFileName, final long size) throws IOException {
        if (node.isDirectory()) {
            return false;
        }
        if (size < minFileSizeForHashCollection) {
            return false;
        }
        if (hashAll) {
            return true;
        } else {
            final String fileExtention = com.google.common.io.Files.getFileExtension(fullFileName);
            if (hashWhiteList.contains(fileExtention)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Strips a single trailing slash, for example "dir/" becomes "dir".
     */
    private String cleanName(final String fileName) {
        return fileName.endsWith("/") ? fileName.substring(0, fileName.length() - 1) : fileName;
    }

    /**
     * Gives the archive URI of an entry inside an archive as text, or null when there is none.
     */
    private String getArchiveUri(final Node node) {
        if (node == null) {
            return null;
        }
        return node.getArchiveUri() == null ? null : node.getArchiveUri().toString();
    }

    /**
     * A null parent goes to the container problem. Otherwise the problem is filed under the
     * parent's id, not under the failing child.
     */
    @Override
    public void visitFailed(final Node child, final ScanNode parent, final Exception failure) {
        final Problem problem = ProblemUtil.createProblem(failure);
        if (parent == null) {
            logger.info("visit failure with null parent node specified: child {}, problem {}", child, problem);
            parentProblem = createScanProblem(child, null, problem, null);
        } else {
            logger.info("visit failure, child Node {}, parent ScanNode {}, problem {}", child, parent, problem);
            final Long nodeId = parent.getId();
            final ScanProblem nodeProblem = createScanProblem(child, parent, problem, nodeId);
            if (nodeProblem != null) {
                getScanNodeProblems().add(nodeProblem);
            }
        }
    }

    /**
     * The child flag is false when parent or child is missing. Otherwise it is true unless the
     * child's path text equals the parent's recorded path, which means the failure concerns the
     * parent itself.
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

/*
 * Turns each visited Node into a ScanNode and appends it to one flat list. Each ScanNode gets a
 * sequential id, its parent's id, its size, optional file dates and optional hashes. visitPre and
 * visitLeaf both go through visit, and visitPost returns the parent unchanged. A failed visit is
 * recorded instead of thrown. With no parent it becomes the single container-level problem;
 * otherwise it is added to the problem list under the parent's id. Hashing requires a
 * non-directory at or above a minimum size whose extension is in the relevant white list, and "*"
 * in a list means any extension. The id counter and both lists are never reset, so an instance
 * covers one walk and must not be shared across threads.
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
     * Files under 33 bytes are not hashed; a file of exactly 33 bytes is, because the check uses
     * >=.
     */
    private static final int DEFAULT_MIN_FILE_SIZE_FOR_HASHING = 33;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The first ScanNode gets id 0; a visit that throws before the ScanNode is built uses no id.
     */
    private long id = 0L; // Seed value is 0.
    private final List<ScanNode> nodes = Lists.newArrayList();
    private final List<ScanProblem> problems = Lists.newArrayList();
    /**
     * Set only when a visit fails with a null parent; a later failure of that kind replaces an
     * earlier one.
     */
    private ScanProblem parentProblem;

    private final Collection<String> hashWhiteList;
    private final Collection<String> cleanHashWhiteList;
    /**
     * True when the hash white list contains "*", so every file at or above the size threshold is
     * hashed whatever its extension.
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
     * With empty white lists and hashAll false, no file qualifies for hashing, so the SHA-1 and
     * clean SHA-1 entries are always present with null values.
     */
    public ScanNodeVisitor() {
        this.hashWhiteList = ImmutableSet.of();
        this.cleanHashWhiteList = ImmutableSet.of();
        this.hashAll = hashAllDefault;
        this.cleanHashAll = hashAllDefault;
        this.generateMd5 = false;
        this.generateSha1 = true;
        this.generateCleanSha1 = true;
        this.collectFileDates = false;
        this.minFileSizeForHashCollection = DEFAULT_MIN_FILE_SIZE_FOR_HASHING;
    }

    public ScanNodeVisitor(final String[] hashWhiteListArray, final String[] cleanHashWhiteListArray, final boolean generateMd5, final boolean generateSha1, final boolean generateCleanSha1) {
        this(hashWhiteListArray, cleanHashWhiteListArray, generateMd5, generateSha1, generateCleanSha1, false, DEFAULT_MIN_FILE_SIZE_FOR_HASHING);
    }

    public ScanNodeVisitor(final String[] hashWhiteListArray, final String[] cleanHashWhiteListArray, final boolean generateMd5, final boolean generateSha1, final boolean generateCleanSha1,
                           final boolean collectFileDates) {
        this(hashWhiteListArray, cleanHashWhiteListArray, generateMd5, generateSha1, generateCleanSha1, collectFileDates, DEFAULT_MIN_FILE_SIZE_FOR_HASHING);
    }

    /**
     * A null array gives an empty set, so only a "*" entry could enable hashing. A
     * minFileSizeForHashCollection of 0 or less lets every non-directory qualify.
     */
    public ScanNodeVisitor(final String[] hashWhiteListArray, final String[] cleanHashWhiteListArray, final boolean generateMd5, final boolean generateSha1, final boolean generateCleanSha1,
                           final boolean collectFileDates, final int minFileSizeForHashCollection) {
        this.generateMd5 = generateMd5;
        this.generateSha1 = generateSha1;
        this.generateCleanSha1 = generateCleanSha1;
        this.collectFileDates = collectFileDates;
        if (hashWhiteListArray == null) {
            this.hashWhiteList = Collections.EMPTY_SET;
            this.hashAll = hashAllDefault;
        } else {
            this.hashWhiteList = Sets.newHashSet(hashWhiteListArray);
            this.hashAll = hashWhiteList.contains("*");
        }
        if (cleanHashWhiteListArray == null) {
            this.cleanHashWhiteList = Collections.EMPTY_SET;
            this.cleanHashAll = hashAllDefault;
        } else {
            this.cleanHashWhiteList = Sets.newHashSet(cleanHashWhiteListArray);
            this.cleanHashAll = cleanHashWhiteList.contains("*");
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

    /**
     * Post-increment returns the current value and then advances it, so ids run 0, 1, 2, ...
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
     * There is no per-node finishing work; the parent ScanNode is handed back as received.
     */
    @Override
    public ScanNode visitPost(final ScanNode parent) {
        return parent;
    }

    /**
     * Returns null when any step throws, after the failure has been passed to visitFailed with the
     * same parent.
     */
    private ScanNode visit(final Node node, final ScanNode parent) {
        ScanNode child = null;
        Path path = null;
        try {
            path = node.getPath();
            logger.debug("visit: path:'{}'", path);
            // The root "/" has no file name (Path.getFileName returns null for a root), so it
            // keeps "/"; other names lose one trailing slash.
            final String name = "/".equals(path.toString()) ? "/"
                    : cleanName(path.getFileName().toString());
            // For the root, the stored path is the file store name instead of "/".
            final String pathS = "/".equals(path.toString()) ? Files.getFileStore(path).name()
                    : path.toString();
            final Long parentId = parent == null ? null : parent.getId();
            // Directories get size 0 and are never read for size, which also keeps them out of
            // hashing.
            final long size = node.isDirectory() ? 0 : Files.size(path);

            DateTime createdOn = null;
            DateTime lastModifiedOn = null;
            if (collectFileDates) {
                lastModifiedOn = FileDateUtil.getModifiedOn(path);
                createdOn = FileDateUtil.getCreatedOn(path);
            }
            // Each enabled hash type gets a key even when the file does not qualify, e.g. a
            // 10-byte "a.txt" with SHA-1 on maps FILE_SHA1 to null.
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
            // The id is drawn only here, after dates and hashes succeed, so failures earlier in
            // the visit leave no gaps in the ids.
            child = new ScanNode(getNextId(), parentId, node.getType(), name, pathS, size,
                    getArchiveUri(node), lastModifiedOn, createdOn, clientSignatures);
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
            return HashUtil.sha1WhiteSpaceRemoved(node.getPath());
        }
        return null;
    }

    /**
     * Qualifies a file when it is not a directory, its size reaches the threshold, and either all
     * is set or its extension is in the list. Guava takes the text after the last dot, so
     * "a.tar.gz" gives "gz". The set lookup is case-sensitive, so "LIB.JAR" does not match "jar".
     */
    private boolean collectHash(final Node node, final String fullFileName,
            final long size, final Collection<String> whiteList,
            final boolean all) throws IOException {
        // The White List is the list of file extensions to be hashed.
        if (!node.isDirectory() && size >= minFileSizeForHashCollection) {
            if (all) {
                return true;
            }
            final String fileExtension = com.google.common.io.Files.getFileExtension(fullFileName);
            if (whiteList.contains(fileExtension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a single trailing slash, e.g. "dir/" becomes "dir"; "dir//" becomes "dir/".
     */
    private String cleanName(final String fileName) {
        return fileName.endsWith("/") ? fileName.substring(0, fileName.length() - 1)
                : fileName;
    }

    /**
     * The null check on node lets this be called with a null node.
     */
    private String getArchiveUri(final Node node) {
        if (node == null) {
            return null;
        }
        // Return the archive URI for the underlying Archive
        return node.getArchiveUri() == null ? null : node.getArchiveUri().toString();
    }

    @Override
    public void visitFailed(final Node child, final ScanNode parent, final Exception failure) {
        // The exception becomes a Problem before it is stored in either place.
        final Problem problem = ProblemUtil.createProblem(failure);

        if (parent == null) {
            logger.info("visit failure with null parent node specified: child {}, problem {}", child, problem);
            // A failure with no parent is stored as the container problem, with a null node id and
            // the child flag false.
            parentProblem = createScanProblem(child, null, problem, null);

            return;
        }

        logger.info("visit failure, child Node {}, parent ScanNode {}, problem {}", child, parent, problem);

        // The failed child has no ScanNode or id, so the problem is filed under its parent's id.
        final Long nodeId = parent.getId();

        final ScanProblem nodeProblem = createScanProblem(child, parent, problem, nodeId);

        if (nodeProblem != null) {
            getScanNodeProblems().add(nodeProblem);
        }
    }

    /**
     * The child flag is false when there is no parent or child, or when the child's path string
     * equals the parent's path. It is true otherwise, including when the child has no path; e.g.
     * parent "/data" with a failing "/data/x.bin" gives true.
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

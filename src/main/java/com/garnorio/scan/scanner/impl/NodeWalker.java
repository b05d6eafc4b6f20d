/*
 * Walks a file tree from a start path, opening archives as file systems and descending into them.
 * Each path becomes a Node. Directories and archives get visitPre, then a walk of their children,
 * then visitPost, while plain files get visitLeaf; most exceptions go to visitFailed instead of
 * propagating. Archive nodes carry a URI built on the nearest ancestor's URI, so a nested archive
 * is addressed inside its container. Symbolic links are skipped unless a system property enables
 * them.
 */
package com.garnorio.scan.scanner.impl;

import com.garnorio.scan.core.nio.file.MoreFileSystems;
import com.garnorio.scan.processor.api.NodeType;
import com.garnorio.scan.scanner.util.ArchivesUtil;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeWalker<T> {
    /**
     * Used to drop a drive prefix from a Windows absolute path, for example "C:\lib\a.jar" becomes
     * "lib\a.jar".
     */
    private static final String DOS_DRIVE_AND_PATH_SEPARATOR = ":\\";

    private static final String URI_SEPARATOR = "/";

    /**
     * Appended after an archive path so the URI points at the root inside that archive.
     */
    private static final String ARCHIVE_FILE_SEPARATOR = "!" + URI_SEPARATOR;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final INodeVisitor<T> visitor;

    private final boolean includeSymlinks;

    public NodeWalker(final INodeVisitor<T> visitor) {
        this.visitor = visitor;
        // Read once per walker, so changing the property later does not affect an existing walker;
        // only "true", in any case, enables links.
        includeSymlinks = Boolean.parseBoolean(System.getProperty("blackduck.scan.includeSymlinks", "false"));
    }

    /**
     * All non-file related IO and runtime exceptions, including the "start" path parameter non-existence or access problem, should be caught and passed to visitor.visitFailed(Exception e).
     * All file related problems, any that happen while walking files or archives, should be passed directly to visitor.visitFailed(Exception e). Just let each failure bubble up to the appropriate
     * catching level.
     */
    public T walk(final Path start) {
        // The root gets a null parent, so a non-archive root receives a "file:" URI and a failure
        // here propagates out of walk instead of reaching visitFailed.
        final Node node = createNode(start, null);
        return walk(node, null);
    }

    private Node createNode(final Path path, final Node parent) {
        logger.debug("createNode()...  path:'{}' - parent:'{}')...", path, parent);
        // The directory test does not follow links, and a directory is never classed as an archive
        // even if ArchivesUtil would accept its name.
        final NodeType nodeType = Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) ? NodeType.DIRECTORY : ArchivesUtil.isArchive(path) ? NodeType.ARCHIVE : NodeType.FILE;
        logger.debug("createNode() RETURN nodeType:'{}' for path:'{}')", nodeType, path);
        // Null for non-archive children, which then have no URI of their own and rely on
        // getChainedArchiveUri.
        final String archiveString = getArchiveUriString(nodeType, path, parent);
        URI archiveUri = null;
        if (archiveString != null) {
            String cleanedUpPath = archiveString;
            try {
                // URI.create rejects spaces, backslashes, braces, brackets and similar characters.
                // They are escaped or replaced, and "$" is encoded too. For example, "C:\a b"
                // becomes "C:/a%20b". A "%" in a path is encoded when the string is built.
                cleanedUpPath = archiveString.replaceAll(" ", "%20");
                cleanedUpPath = cleanedUpPath.replace('\\', '/');
                cleanedUpPath = cleanedUpPath.replace("$", "%24");
                cleanedUpPath = cleanedUpPath.replace("{", "%7B");
                cleanedUpPath = cleanedUpPath.replace("}", "%7D");
                cleanedUpPath = cleanedUpPath.replace("[", "%5B");
                cleanedUpPath = cleanedUpPath.replace("]", "%5D");
                cleanedUpPath = cleanedUpPath.replace("^", "%5E");
                cleanedUpPath = cleanedUpPath.replace("`", "%60");
                cleanedUpPath = cleanedUpPath.replace("|", "%7C");
                cleanedUpPath = cleanedUpPath.replace("<", "%3C");
                cleanedUpPath = cleanedUpPath.replace(">", "%3E");
                cleanedUpPath = cleanedUpPath.replace("\"", "%22");
                // "+" is valid, no need to replace
                archiveUri = URI.create(cleanedUpPath);
            } catch (final Exception ex) {
                logger.info("createNode - FAILED URL.create(cleanedUpPath), re-throw: {}", path, cleanedUpPath, ex);
                // Rethrown so the caller's catch decides: a child failure reaches visitFailed, or
                // ends a directory loop early.
                throw ex;
            }
        }
        final Node node = new Node(path, nodeType, parent, archiveUri);
        logger.debug("createNode: path:{} - archiveUri: {} - RETURN node:'{}' ", path, archiveUri, node);
        return node;
    }

    /**
     * Builds schema, then the parent archive context, then the path, then "!/". For a top-level
     * "/home/u/a.jar" on Unix the parent context is a "file:" URI and is dropped, giving schema +
     * "home/u/a.jar!/". A nested archive instead starts with the enclosing archive's URI.
     */
    private String getArchiveUriString(final NodeType nodeType, final Path path, final Node parent) {
        String result = null;
        if (NodeType.ARCHIVE.equals(nodeType)) {
            final String schema = ArchivesUtil.getArchiveSchema(path);

            String pathName = "";
            final String absolutePathString = path.toAbsolutePath().toString();
            // The leading separator is removed so the path joins after the schema or the parent's
            // "!/" without a doubled slash.
            if (absolutePathString.indexOf(File.separator) == 0) {
                pathName = absolutePathString.substring(1);
            } else if (absolutePathString.contains(DOS_DRIVE_AND_PATH_SEPARATOR)) {
                pathName = StringUtils.substringAfter(absolutePathString, DOS_DRIVE_AND_PATH_SEPARATOR);
            } else {
                pathName = absolutePathString;
            }

            // chained Context
            String parentArchiveContext = (parent != null && parent.getChainedArchiveUri() != null)
                    ? parent.getChainedArchiveUri().toString() : "";
            // A "file:" context comes from the non-archive root node, not from an enclosing
            // archive, so it is not used as a prefix.
            if (parentArchiveContext.startsWith("file:")) {
                parentArchiveContext = "";
            }
            result = schema + parentArchiveContext + pathName.replace("%", "%25") + ARCHIVE_FILE_SEPARATOR;
        } else {
            // Only the root node gets a "file:" URI when it is not an archive; child files and
            // directories get none.
            if (parent == null) {
                result = "file:" + path.toAbsolutePath().toString().replace("%", "%25");
            }
        }
        logger.debug("getArchiveUriString(path:'{}') - result: {}", path, result);
        return result;
    }

    /**
     * Returns null for leaf nodes, since visitLeaf's result is discarded, and the composite's
     * value otherwise. Any exception is reported against the parent value.
     */
    private T walk(final Node node, final T parent) {
        T t = null;

        try {
            if (node.isFile()) {
                visitor.visitLeaf(node, parent);
            } else {
                t = makeComposite(node, parent);
            }
        } catch (final Exception e) {
            // We do not expect any exceptions from here, but just in case.
            visitor.visitFailed(node, parent, e);
        }

        return t;
    }

    /**
     * Runs pre, children, then post. If visitPre throws, t is null and the failure is reported
     * against tParent; if a later step throws, visitPost is skipped and the value from visitPre is
     * returned.
     */
    private T makeComposite(final Node node, final T tParent) throws IOException {
        T t = null;
        try {
            t = visitor.visitPre(node, tParent);

            // An empty archive still gets pre and post calls, but its contents are not walked.
            if (node.isArchive() && Files.size(node.getPath()) > 0) {
                walkArchive(node, t);
            }
            if (node.isDirectory()) {
                walkDirectory(node, t);
            }

            t = visitor.visitPost(t);
        } catch (final Exception e) {
            visitor.visitFailed(node, t == null ? tParent : t, e);
        }
        return t;
    }

    private void walkDirectory(final Node node, final T parent) throws IOException {
        // The stream is closed even if the loop throws. A child's own failure is caught in walk,
        // but a createNode failure ends the loop and skips the remaining siblings.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(node.getPath())) {
            for (final Path filePath : files) {
                // Skipped links are not reported to the visitor at all.
                if (Files.isSymbolicLink(filePath) && !includeSymlinks) {
                    continue;
                }
                final Node child = createNode(filePath, node);
                // Every child gets the same parent value, and each child's return value is
                // discarded.
                walk(child, parent);
            }
        }
    }

    private void walkArchive(final Node node, final T parent) throws IOException {
        logger.debug("walkArchive()... - node:'{}', parent:'{}' ", node, parent);
        FileSystem theFileSystem = null;
        try {
            try {
                // The archive URI is tried first; if that fails, the archive is opened by its
                // path, but only when the file is not empty.
                theFileSystem = MoreFileSystems.newFileSystem(node.getArchiveUri(), ImmutableMap.<String, Object> of(), this.getClass().getClassLoader());
                logger.debug("walkArchive - found fileSystem '{}' for getArchiveUri: '{}'", theFileSystem, node.getArchiveUri());
            } catch (IllegalArgumentException | ProviderNotFoundException | IOException e) {
                logger.debug("walkArchive - MoreFileSystems.newFileSystem(node.getArchiveUri():'{}') exception: '{}' - continue using node.getPath()...", node.getArchiveUri(), e.getMessage());
                if (Files.size(node.getPath()) > 0) {
                    theFileSystem = MoreFileSystems.newFileSystem(node.getPath(), ImmutableMap.<String, Object> of(), this.getClass().getClassLoader());
                }
            }
            if (theFileSystem == null) {
                logger.info("walkArchive - Unable to process getArchiveUri: {} - getPath: {}", node.getArchiveUri(), node.getPath());
                // Reported as a failure, while the directory walk that contains it continues.
                visitor.visitFailed(node, parent, new IOException("Unable to get filesytem "));
            } else {
                logger.debug("walkArchive() - continue using fileSystem:'{}' - Node:'{}', parent:'{}'", theFileSystem, node, parent);
                doInnerChild(node, parent, theFileSystem);
            }
        } finally {
            // Closed only after all children have been walked, since their paths belong to this
            // file system.
            if (theFileSystem != null) {
                theFileSystem.close();
            }
        }
    }

    private void doInnerChild(final Node parentNode, final T parent, final FileSystem theFileSystem) throws IOException {
        // Each root becomes a child with the archive node as its parent, which lets nested
        // archives chain their URIs.
        final Iterable<Path> paths = theFileSystem.getRootDirectories();

        for (final Path filePath : paths) {
            final Node child = createNode(filePath, parentNode);
            walk(child, parent);
        }
    }

}

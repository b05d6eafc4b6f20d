/*
 * Assembles signature trees for a scan from recursive callbacks. nodes holds the open chain of
 * directory and archive nodes. insideArchiveDirs holds, for each open archive, its inner directory
 * nodes keyed by path in insertion order. Each addDirectoryNode must be closed by
 * calculateDirectorySignatures, and each successful addArchiveNode by calculateArchiveSignatures,
 * in reverse order of opening. getParentNode works out from both stacks where a new node hangs,
 * and finished trees go to the result builder, after which their children are dropped.
 */
package com.garnorio.scan.fsscanner.siggen.impl;

import com.garnorio.common.value.HID;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.garnorio.scan.tool.api.ClientSignatureType;
import com.garnorio.scan.tool.api.util.HidUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.HashFunction;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import javax.annotation.Nullable;

/**
 * This context is needed to propagate recursively calculated per directory/archive information up the recursive call
 * stack to construct a multi-tree structure. We are not pass signature calculation result through return values since
 * there is a case when an archive file fails to processed as an archive when we need to calculate a digest for it
 * assuming that this file is a regular file.
 *
 */
public class SigGenScanContext {

    /**
     * Open directory and archive nodes, innermost on top. Directories inside archives are never
     * pushed here.
     */
    private Stack<SigGenScanNodeData> nodes;

    /**
     * One map per open archive, innermost on top. Insertion order lists ancestors before
     * descendants, because addAncestorDirectoriesNodes adds them outermost first.
     */
    private Stack<LinkedHashMap<String, SigGenScanNodeData>> insideArchiveDirs;

    /**
     * Next id, incremented for every node and leaf created; archive trees are later renumbered by
     * regenerateIds.
     */
    private int nodeCount;

    private final FileSignatureGenerationHelper fileSignatureGenerationHelper;
    private final SigGenScanResultBuilder resultBuilder;

    private final boolean isClearShallowSignatureNeeded;

    public SigGenScanContext(FileSignatureGenerationHelper fileSignatureFilter, SigGenScanResultBuilder resultBuilder, boolean isClearShallowSignatureNeeded) {
        this.nodes = new Stack<>();
        this.insideArchiveDirs = new Stack<>();
        this.nodeCount = 0;
        this.fileSignatureGenerationHelper = Objects.requireNonNull(fileSignatureFilter, "File signature filter must be initialized");
        this.resultBuilder = Objects.requireNonNull(resultBuilder, "Deep signature scan result builder must be initialized");
        this.isClearShallowSignatureNeeded = isClearShallowSignatureNeeded;
    }

    /**
     * Used outside archives: the leaf hangs on the top of nodes, or becomes a root leaf when
     * nothing is open. A file of size 0 or 1 gets null signature values.
     */
    public void addFileNode(HID fileHid, long fileSize, ResourceByteSource content) {
        String name = fileHid.getName();

        Map<ClientSignatureType, String> signatures = getFileSignatures(fileHid, fileSize, content);

        String cleanedName = HidUtil.cleanString(name);

        SigGenScanLeafData leaf = new SigGenScanLeafData(nodeCount++, name, fileSize, signatures.get(ClientSignatureType.FILE_SHA1),
                signatures.get(ClientSignatureType.FILE_CLEAN_SHA1), cleanedName, null /* scheme */);

        SigGenScanNodeData parent = getParentNode(fileHid);
        if (parent != null) {
            parent.addLeaf(leaf);
        } else {
            // If parent node is absent this means that either root directory or a root archive file was requested for signature scan.
            resultBuilder.addRootScanLeaf(fileHid, leaf);
        }
    }

    /**
     * Pushes the node so that later entries attach to it. A root directory gets both distances 0;
     * a child gets its parent's distances plus one.
     */
    public void addDirectoryNode(HID dirHid) {
        SigGenScanNodeData parent = getParentNode(dirHid);
        int distanceFromRoot = (parent == null) ? 0 : parent.getDistanceFromRoot() + 1;
        int distanceFromInnerRoot = (parent == null) ? 0 : parent.getDistanceFromInnerRoot() + 1;
        String cleanedName = HidUtil.cleanString(dirHid.getName());

        SigGenScanNodeData node = new SigGenScanNodeData(nodeCount++, cleanedName, 0, distanceFromRoot, distanceFromInnerRoot, null, false);
        if (parent != null) {
            parent.addNode(node);
        }
        nodes.push(node);
    }

    /**
     * Returns false without pushing when the parent already has a child with the same cleaned
     * name, so calculateArchiveSignatures may only follow a true result. The scheme is kept only
     * for a HID that has a container.
     */
    public boolean addArchiveNode(HID archiveHid, long size) {
        SigGenScanNodeData parent = getParentNode(archiveHid);
        int distanceFromRoot = (parent == null) ? 0 : parent.getDistanceFromRoot() + 1;
        int distanceFromInnerRoot = (parent == null) ? 0 : parent.getDistanceFromInnerRoot() + 1;
        String cleanedName = HidUtil.cleanString(archiveHid.getName());
        String scheme = archiveHid.hasContainer() ? archiveHid.getScheme() : null;
        if (parent != null && parent.containsNode(cleanedName)) {
            return false;
        }
        SigGenScanNodeData node = new SigGenScanNodeData(nodeCount++, cleanedName, size, distanceFromRoot, distanceFromInnerRoot, scheme, true);
        if (parent != null) {
            parent.addNode(node);
        }
        nodes.push(node);
        // A fresh map scopes directory lookups by path to this archive.
        insideArchiveDirs.push(new LinkedHashMap<>());
        return true;
    }

    /**
     * Directories inside an archive go into the map, not onto nodes, so they are never popped one
     * by one. The parent must already exist, which addAncestorDirectoriesNodes ensures.
     */
    public void addArchiveDirectoryNode(String scheme, HID dirHid) {
        LinkedHashMap<String, SigGenScanNodeData> archiveNodes = insideArchiveDirs.peek();
        if (archiveNodes.containsKey(dirHid.getPath())) {
            return;
        }

        SigGenScanNodeData parent = getParentNode(dirHid);
        // Example: in an archive, /x gets inner distance 0 because its parent is the archive node,
        // and /x/y gets 1, while distanceFromRoot keeps counting from the outer tree.
        int distanceFromInnerRoot = parent.isArchive() ? 0 : parent.getDistanceFromInnerRoot() + 1;
        String cleanedName = HidUtil.cleanString(dirHid.getName());

        SigGenScanNodeData node = new SigGenScanNodeData(nodeCount++, cleanedName, 0, parent.getDistanceFromRoot() + 1, distanceFromInnerRoot, scheme, false);
        parent.addNode(node);

        archiveNodes.put(dirHid.getPath(), node);
    }

    public void addArchiveFileNode(String scheme, HID fileHid, long fileSize, @Nullable ResourceByteSource content) {
        String name = fileHid.getName();

        // Null content, as dex symbol leaves pass, gives an empty map and therefore null
        // signatures.
        Map<ClientSignatureType, String> signatures = content == null ? ImmutableMap.of() : getFileSignatures(fileHid, fileSize, content);

        String cleanedName = HidUtil.cleanString(name);

        SigGenScanLeafData leaf = new SigGenScanLeafData(nodeCount++, name, fileSize, signatures.get(ClientSignatureType.FILE_SHA1),
                signatures.get(ClientSignatureType.FILE_CLEAN_SHA1), cleanedName, scheme);

        SigGenScanNodeData parent = getParentNode(fileHid);
        parent.addLeaf(leaf);
    }

    /**
     * Walks up from the entry's parent until it reaches a known directory or the archive root,
     * collecting the missing ancestors outermost first. Example: for /a/b/c.class with none known,
     * /a/b is listed, then /a goes in front, giving [/a, /a/b], so each directory's parent exists
     * when the directory is created.
     */
    public void addAncestorDirectoriesNodes(String scheme, HID entryHid) {
        LinkedHashMap<String, SigGenScanNodeData> archiveNodes = insideArchiveDirs.peek();
        HID parent = entryHid.getParent();
        boolean exists = archiveNodes.containsKey(parent.getPath());
        LinkedList<HID> parents = new LinkedList<>();
        while (!parent.isRoot() && !exists) {
            parents.addFirst(parent);
            parent = parent.getParent();
            exists = archiveNodes.containsKey(parent.getPath());
        }
        for (HID p : parents) {
            addArchiveDirectoryNode(scheme, p);
        }
    }

    public void calculateDirectorySignatures(HID dirHid) {
        // Pops the directory pushed by addDirectoryNode, so the calls must nest in the same order.
        SigGenScanNodeData dirNode = nodes.pop();
        calculateNodeSignatures(dirHid, dirNode);
    }

    public void calculateArchiveSignatures(HID archiveHid) {
        LinkedHashMap<String, SigGenScanNodeData> insideArchiveDirsMap = insideArchiveDirs.peek();

        // Directories are processed in reverse insertion order so that children are calculated before their parents
        Stack<String> stack = new Stack<>();
        insideArchiveDirsMap.keySet().stream().forEach(stack::push);
        while (!stack.isEmpty()) {
            String dirPath = stack.pop();
            // Removing each entry leaves the map empty by the time it is popped.
            SigGenScanNodeData dirNode = insideArchiveDirsMap.remove(dirPath);
            dirNode.calculateSignatures(isClearShallowSignatureNeeded);
        }
        insideArchiveDirs.pop();
        // The archive node is computed last, after all of its inner directories.
        SigGenScanNodeData archiveNode = nodes.pop();
        archiveNode.calculateSignatures(isClearShallowSignatureNeeded);

        // If all nested archive directories are processed we add this tree into the result
        if (insideArchiveDirs.isEmpty()) {
            // Only the outermost archive is emitted; a nested archive stays in its parent's tree
            // and is emitted with it. Ids are renumbered starting from the archive's own id.
            archiveNode.regenerateIds(archiveNode.getId());

            SigGenScanNodeData parent = getParentNode(archiveHid);
            // -1 marks a tree with no parent node.
            int parentId = parent == null ? -1 : parent.getId();
            resultBuilder.addScanNodeTree(archiveHid, archiveNode, parentId);

            // Children are dropped after the tree is handed to the result builder; the node itself
            // stays attached to its parent.
            archiveNode.removeChildren();
        }
    }

    /**
     * Used for directories: emits the node and its leaves with the parent's id, then clears the
     * children.
     */
    private void calculateNodeSignatures(HID nodeHid, SigGenScanNodeData node) {
        node.calculateSignatures(isClearShallowSignatureNeeded);

        SigGenScanNodeData parent = getParentNode(nodeHid);
        int parentId = parent == null ? -1 : parent.getId();
        resultBuilder.addScanNodeAndLeaves(nodeHid, node, parentId);

        node.removeChildren();
    }

    public void addScanProblem(Throwable t) {
        resultBuilder.addScanProblem(t);
    }

    public FileSignatureGenerationHelper getFileSignatureGenerationHelper() {
        return fileSignatureGenerationHelper;
    }

    /**
     * Inside an archive, a parent HID at the archive root maps to the archive node on top of
     * nodes; otherwise it maps to the inner directory with that path, which is null if that
     * directory was never added. Outside archives the parent is the top of nodes, or null at the
     * scan root.
     */
    private SigGenScanNodeData getParentNode(HID hid) {
        if (!insideArchiveDirs.isEmpty()) { // inside archive
            LinkedHashMap<String, SigGenScanNodeData> insideArchiveDirsMap = insideArchiveDirs.peek();
            HID parentHid = hid.getParent();
            return parentHid.isRoot() ? nodes.peek() : insideArchiveDirsMap.get(parentHid.getPath());
        } else { // shallow scan of a directory or standalone archive
            return nodes.isEmpty() ? null : nodes.peek();
        }
    }

    private Map<ClientSignatureType, String> getFileSignatures(HID fileHid, long fileSize, ResourceByteSource content) {
        // The helper chooses the hash functions for each HID.
        Map<ClientSignatureType, HashFunction> sigTypeMap = fileSignatureGenerationHelper.getHashFunctions(fileHid);
        ImmutableMap.Builder<ClientSignatureType, String> builder = ImmutableMap.builder();

        // Files of size 0 or 1 get no signatures; skipping python RECORD entries depends on this
        if (fileSize > 1) {
            try {
                for (Map.Entry<ClientSignatureType, HashFunction> entry : sigTypeMap.entrySet()) {
                    // sigTypeMap contains deep or shallow functions depending on the scheme.
                    builder.put(entry.getKey(), content.hash(entry.getValue()).toString());
                }
            } catch (IOException ex) {
                // On a hashing failure the problem is recorded, and the signatures computed so far
                // are still returned.
                addScanProblem(ex);
            }
        }
        return builder.build();
    }

    /**
     * Both getters return the live stacks themselves, not copies.
     */
    @VisibleForTesting
    public Stack<SigGenScanNodeData> getNodes() {
        return nodes;
    }

    @VisibleForTesting
    public Stack<LinkedHashMap<String, SigGenScanNodeData>> getInsideArchiveDirs() {
        return insideArchiveDirs;
    }

}

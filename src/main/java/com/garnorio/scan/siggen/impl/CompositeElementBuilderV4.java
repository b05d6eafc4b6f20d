package com.garnorio.scan.siggen.impl;

import com.garnorio.scan.scanner.api.NodeType;
import com.garnorio.scan.scanner.api.ScanContainer;
import com.garnorio.scan.scanner.api.ScanNode;
import com.garnorio.scan.siggen.api.IComponentVersionParser;
import com.garnorio.scan.siggen.entity.ECompositeElement;
import com.garnorio.scan.siggen.entity.EScan;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

import org.springframework.util.Assert;

/**
 * Composite element builder that flattens "/" directory nodes directly underneath archives.
 */
@NotThreadSafe
public class CompositeElementBuilderV4 extends CompositeElementBuilder {

    /**
     * Uses SignatureComputerV3, the same signature computer as the entity-based constructor, so
     * both paths sign the tree the same way.
     */
    public CompositeElementBuilderV4(ScanContainer scanContainer, IComponentVersionParser componentVersionParser) {
        super(scanContainer, new SignatureComputerV3(), componentVersionParser);
    }

    /**
     * Instantiates the builder from an entity object.
     */
    public CompositeElementBuilderV4(EScan scan, IComponentVersionParser componentVersionParser) {
        super(scan, new SignatureComputerV3(), componentVersionParser);
    }

    @Override
    public ECompositeElement build(List<ScanNode> scanNodes) {
        // keep track of root node of composite for later...they will be returned.
        ECompositeElement topElement = null;
        // same as composite code location nodeMap: used to compute path of other nodes
        // Every node that is not skipped will be entered into this map.
        Map<Long, ScanNode> nodeMap = Maps.newHashMap();
        // same as composite code location mapping: keep track of the content of the tree
        // File/leaf nodes are never added. Use nodeMap until yo u get a compositeElement
        Map<Long, ECompositeElement> mapping = Maps.newHashMap();
        // this becomes important ONLY if we encounter a dangling file, i.e. no existing file
        // parent. That should not happen, but then we create a placeholder parent element
        // to put leaf in.
        ECompositeElement firstNonFileParent = null;

        // A scanContainer can contain "false nodes", i.e., "/" directory nodes directly
        // underneath an ARCHIVE. They are skipped and their children are attached to the archive.
        Map<Long, Long> skipNodeMapId = Maps.newHashMap();

        for (ScanNode initialNode : scanNodes) {
            // Rewrite first, so a child of a skipped "/" node is looked up under the archive that
            // took that node's place.
            ScanNode node = getAlternate(initialNode, skipNodeMapId);

            // Relies on each parent being seen before its children; a null parent here means a
            // root or a dangling node.
            ECompositeElement parent = mapping.get(node.getParentId());

            // A false node is recorded and dropped, and it never gets an element in mapping.
            if (shouldSkip(skipNodeMapId, nodeMap, node, parent))
                continue;

            if (NodeType.FILE.equals(node.getType())) {
                if (parent == null) { // Dangling node: find last still existing node
                    parent = getParentOrPlaceholder(node, mapping, topElement, firstNonFileParent);
                    // Only when no folder has been seen yet does the placeholder become the top
                    // element, so later dangling files reuse it.
                    if (topElement == null && firstNonFileParent == null) {
                        // this could happen if files come in first, which should not happen, but it might handle
                        // better by allowing the files to still be appended to the topElement node.
                        topElement = firstNonFileParent = parent;
                    }
                }
                visitLeaf(node, nodeMap.get(node.getParentId()), parent);
            } else {
                // MANUAL TRAVERSAL (Dir and Archive nodes are folders)
                ScanNode parentNode = nodeMap.get(node.getParentId());
                // The parent node comes from nodeMap, which false nodes never enter, so it may be
                // null for nodes rewritten onto an archive.
                ECompositeElement child = visitPre(node, parentNode, parent);
                mapping.put(node.getId(), child);

                if (parent == null) {
                    // Only one parentless folder is allowed; a second one fails the assertion
                    // instead of replacing the root.
                    Assert.isNull(topElement, "2 nodes without parent");
                    // the first parent pre could be root or placeholder
                    topElement = child;
                }
            }
        }
        // Signatures are set once, after the whole tree is built, starting from the top element,
        // which may be null if no folder or file arrived.
        getSignatureComputer().setSignatures(topElement);
        return topElement;
    }

    /**
     * Skip false nodes, remembering their parent so that their children can be rewritten onto it.
     */
    private boolean shouldSkip(Map<Long, Long> skipNodeMapId, Map<Long, ScanNode> nodeMap, ScanNode node,
            ECompositeElement parent) {
        if (isFalseNode(node, parent)) {
            // Maps the skipped node's id to the archive's id, and getAlternate reads this map for
            // later children.
            skipNodeMapId.put(node.getId(), parent.getId());
            return true;
        } else {
            nodeMap.put(node.getId(), node);
        }
        return false;
    }

    /**
     * Identify false node: a "/" directory directly underneath an archive.
     */
    private boolean isFalseNode(ScanNode node, ECompositeElement parent) {
        // All four checks must hold; a "/" directory under another directory, or at the root, is
        // kept.
        return parent != null && NodeType.ARCHIVE.equals(parent.getType()) && NodeType.DIRECTORY.equals(node.getType())
                && "/".equals(node.getName());
    }

    /**
     * Returns a copy with the parent id swapped, so the ScanNode passed in is left as it was. Only
     * one level is rewritten, because a false node's own parent is never a false node.
     */
    private ScanNode getAlternate(ScanNode orig, Map<Long, Long> skipNodeMapId) {
        if (skipNodeMapId.containsKey(orig.getParentId())) {
            return new ScanNode(orig.getId(),
                    skipNodeMapId.get(orig.getParentId()),
                    orig.getType(),
                    orig.getName(),
                    orig.getPath(),
                    orig.getSize(),
                    orig.getArchiveUri(),
                    orig.getLastModifiedOn(),
                    orig.getCreatedOn(),
                    orig.getSignatures());
        }
        return orig;
    }
}

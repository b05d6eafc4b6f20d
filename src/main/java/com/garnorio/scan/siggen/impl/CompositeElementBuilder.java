/*
 * Turns scanner nodes into a composite tree for one EScan. Subclasses choose the visiting order in
 * build, calling visitPre for each container node and visitLeaf for each file and passing the
 * parent element already built. visitPre records depth from the root and from the nearest archive,
 * inherits archive context and component, module and version from an archive-bound ancestor, and
 * updates the parent's shallow child counts. The component parsed once from the scan base
 * directory is shared by every visit and flags as virtual roots the elements whose trailing name
 * contains it.
 */
package com.garnorio.scan.siggen.impl;

import com.garnorio.scan.scanner.api.ClientSignatureType;
import com.garnorio.scan.scanner.api.NodeType;
import com.garnorio.scan.scanner.api.ScanContainer;
import com.garnorio.scan.scanner.api.ScanNode;
import com.garnorio.scan.siggen.api.ComponentVersion;
import com.garnorio.scan.siggen.api.IComponentVersionParser;
import com.garnorio.scan.siggen.entity.ECompositeElement;
import com.garnorio.scan.siggen.entity.ECompositeLeaf;
import com.garnorio.scan.siggen.entity.ECompositeNode;
import com.garnorio.scan.siggen.entity.ECompositeNodePk;
import com.garnorio.scan.siggen.entity.EScan;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public abstract class CompositeElementBuilder {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final EScan scan;

    private final ISignatureComputer signatureComputer;

    private final IComponentVersionParser componentVersionParser;

    /**
     * Parsed once in either constructor from the scan base directory, then compared against every
     * element path in visitPre.
     */
    private final ComponentVersion componentVersion;

    public CompositeElementBuilder(ScanContainer scanContainer, ISignatureComputer signatureComputer,
            IComponentVersionParser componentVersionParser) {
        this.signatureComputer = signatureComputer;
        this.componentVersionParser = componentVersionParser;
        // The scan entity is built from the container here, and its id becomes part of every node
        // key set in setCommonCompositeNodeProperties.
        scan = new ScanBuilder(scanContainer).build();
        componentVersion = componentVersionParser.parse(scan.getBaseDir());
    }

    public CompositeElementBuilder(EScan eScan, ISignatureComputer signatureComputer,
            IComponentVersionParser componentVersionParser) {
        this.signatureComputer = signatureComputer;
        this.componentVersionParser = componentVersionParser;
        scan = eScan;
        componentVersion = componentVersionParser.parse(scan.getBaseDir());
    }

    public abstract ECompositeElement build(List<ScanNode> nodeList);

    public ISignatureComputer getSignatureComputer() {
        return signatureComputer;
    }

    /**
     * Builds and returns a container element. A parent must be visited before its children,
     * because depth, archive parent and inherited values are read from the parent element at this
     * point.
     */
    public ECompositeElement visitPre(ScanNode node, ScanNode parentNode, ECompositeElement parent) {

        final ECompositeElement element = new ECompositeElement(node.getPath(), node.getName());
        element.setType(node.getType());

        setCommonCompositeNodeProperties(node, element);

        // Example: an archive at depth 2 gives its child a distance from root of 3 and a distance
        // from inner root of 0, and gives a grandchild 4 and 1.
        element.setDistanceFromRoot(parent == null ? 0 : parent.getDistanceFromRoot() + 1);

        element.setDistanceFromInnerRoot(
                parent == null || NodeType.ARCHIVE.equals(parent.getType()) ? 0 : parent.getDistanceFromInnerRoot() + 1);

        // Inherited component, module and version are copied here, before setupComponent runs for
        // archives, so for an archive that call comes last.
        propagateDownParentSettings(parentNode, parent, element);

        if (NodeType.ARCHIVE.equals(node.getType())) {
            element.setupComponent(componentVersionParser);
        }
        // True when the element path, reduced by the parser to its trailing name, contains the
        // base directory's component.
        element.setVirtualRoot(componentVersionParser.componentMatch(componentVersion, element.getPath()));

        if (parent != null) {
            parent.addChild(element);

            // Counts are kept only on directory parents. The shallow file count covers every
            // direct child, while the non-directory count skips subdirectories. Example: 2
            // subdirectories and 3 files give 5 and 3, and an archive child counts as a
            // non-directory.
            if (NodeType.DIRECTORY.equals(parent.getType())) {
                if (!NodeType.DIRECTORY.equals(node.getType())) {
                    parent.setShallowNonDirectoryFileCount(parent.getShallowNonDirectoryFileCount() + 1);
                }
                parent.setShallowFileCount(parent.getShallowFileCount() + 1);
            }
        }

        logger.debug("p:{}", element);

        return element;
    }

    /**
     * Leaves carry keys, sizes, hashes and archive context, but no depth or inherited component
     * values. With no parent, a leaf is attached to nothing and its archive context is left unset.
     */
    public void visitLeaf(ScanNode node, ScanNode parentNode, ECompositeElement parent) {

        final ECompositeLeaf child = new ECompositeLeaf(node.getPath(), node.getName());

        setCommonCompositeNodeProperties(node, child);

        if (parent != null) {
            parent.addChild(child);
            if (NodeType.DIRECTORY.equals(parent.getType())) {
                parent.setShallowNonDirectoryFileCount(parent.getShallowNonDirectoryFileCount() + 1);
                parent.setShallowFileCount(parent.getShallowFileCount() + 1);
            }
            setArchiveContext(parentNode, parent, child);
        }

        logger.debug("l:{}", child);
    }

    /**
     * There are three cases. With no root and no placeholder yet, a placeholder element is
     * created, registered in mapping and returned. With a root but no placeholder, top is
     * non-null, so the assertion throws IllegalArgumentException naming the orphan. Otherwise the
     * existing placeholder is returned.
     */
    protected ECompositeElement getParentOrPlaceholder(ScanNode node, Map<Long, ECompositeElement> mapping,
            ECompositeElement top, ECompositeElement placeholderParent) {

        ECompositeElement result = null;

        if (top == null && placeholderParent == null) {
            // create a dummy parent CE
            final ScanNode newParentNode = createPlaceholderParentCompositeElement(node);
            // A placeholder has no parent, so it is built at depth 0 with an empty archive
            // context.
            result = visitPre(newParentNode, null, null);
            mapping.put(newParentNode.getId(), result);
        } else if (placeholderParent == null) {
            Assert.isNull(top, "Orphan node: " + node);
        } else {
            result = placeholderParent;
        }

        return result;
    }

    private ScanNode createPlaceholderParentCompositeElement(ScanNode node) {

        // placeholder nodes get a negative id
        final long newParentId = -1;

        // The placeholder borrows the orphan's name and path and has no parent id and size 0.
        // Every placeholder uses id -1, so it is stored in mapping under -1 and its key pairs -1
        // with the scan id.
        final ScanNode newParentNode = new ScanNode(newParentId, null, NodeType.PLACEHOLDER, node.getName(), node.getPath(),
                0L, null, null, null, null);

        return newParentNode;
    }

    private void propagateDownParentSettings(ScanNode parentNode, ECompositeElement parent, ECompositeElement element) {

        setArchiveContext(parentNode, parent, element);

        if (parent != null) {

            // The archive parent is the parent itself when the parent is an archive or a direct
            // child of one, and otherwise the parent's own archive parent. Example: for archive A
            // > D > E > F, D gets A, E gets D, and F also gets D.
            ECompositeElement archiveParent = !NodeType.ARCHIVE.equals(parent.getType())
                    && (parent.getParent() == null || !NodeType.ARCHIVE.equals(parent.getParent().getType())) ? parent.getArchiveParent()
                            : parent;
            // Falls back to the parent when no archive parent was recorded further up, such as
            // under a non-archive root.
            if (archiveParent == null) {
                archiveParent = parent;
            }

            element.setArchiveParent(archiveParent);

            // Values are copied at visit time, so later setter calls on the archive parent do not
            // reach elements that were already visited.
            element.setComponent(archiveParent.getComponent());
            element.setModule(archiveParent.getModule());
            element.setVersion(archiveParent.getVersion());
        }
    }

    /**
     * Set the composite node's archive context.
     */
    private static void setArchiveContext(ScanNode parentNode, ECompositeElement parent, ECompositeNode node) {

        final String parentArchiveUri = parentNode == null ? null : parentNode.getArchiveUri();
        String archiveContext = null;

        if (parentArchiveUri == null) {
            // Parent archive URL is empty, so propagate down the parent composite node's context.
            // If there's no parent then use empty string.
            archiveContext = parent == null ? "" : parent.getArchiveContext();
        } else {
            // Parent has archive URL, so archive context is its URL unless it's a file: URL (which is equivalent to no URL),
            // in which case use empty string.
            archiveContext = parentArchiveUri.startsWith("file:") ? "" : parentArchiveUri;
        }

        node.setArchiveContext(archiveContext);
    }

    /**
     * Set properties common to composite element and composite leaf.
     */
    private void setCommonCompositeNodeProperties(ScanNode srcScanNode, ECompositeNode destCompositeNode) {

        // Pairing the scanner node id with the scan id keeps keys apart across scans.
        final ECompositeNodePk pk = new ECompositeNodePk(srcScanNode.getId(), scan.getId());
        destCompositeNode.setPk(pk);

        destCompositeNode.setSize(srcScanNode.getSize());

        destCompositeNode.setSha1(srcScanNode.getSignatureHash(ClientSignatureType.FILE_SHA1));
        destCompositeNode.setMd5(srcScanNode.getSignatureHash(ClientSignatureType.FILE_MD5));
        destCompositeNode.setCleanSha1(srcScanNode.getSignatureHash(ClientSignatureType.FILE_CLEAN_SHA1));
    }
}

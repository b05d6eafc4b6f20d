/*
 * Builds the composite tree in one pass over a list that must place each node after its parent.
 * Every non-file node is registered by id so that later nodes can find their parent element and
 * parent scan node. A non-file node without a registered parent becomes the root, and a second
 * such node fails the assertion. Files whose parent is not registered share a single placeholder
 * root made on first need, and signatures are computed from the finished root.
 */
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

/*
 * Takes a list of ScanNode objects, builds the ECompositeElement tree from them and returns the tree root.
 */
@NotThreadSafe
public class CompositeElementBuilderV3 extends CompositeElementBuilder {

    public CompositeElementBuilderV3(ScanContainer scanContainer, IComponentVersionParser componentVersionParser) {
        super(scanContainer, new SignatureComputerV3(), componentVersionParser);
    }

    public CompositeElementBuilderV3(EScan eScan, IComponentVersionParser componentVersionParser) {
        super(eScan, new SignatureComputerV3(), componentVersionParser);
    }

    @Override
    public ECompositeElement build(List<ScanNode> list) {

        ECompositeElement top = null;
        ScanNode parentNode;

        // Holds scan nodes by id, used to give each visit its parent scan node for archive
        // context.
        final Map<Long, ScanNode> nodeMap = Maps.newHashMap();
        // Holds built elements by id. Files are never added, so a file is never found as a parent.
        final Map<Long, ECompositeElement> mapping = Maps.newHashMap();
        ECompositeElement placeholderParent = null;

        for (ScanNode node : list) {

            ECompositeElement parent = mapping.get(node.getParentId());
            nodeMap.put(node.getId(), node);

            if (NodeType.FILE.equals(node.getType())) {
                if (parent == null) {
                    parent = getParentOrPlaceholder(node, mapping, top, placeholderParent);
                    // This condition still sees the values from before the call, so it is true
                    // only when the placeholder was just created, which then serves as both root
                    // and shared parent.
                    if (top == null && placeholderParent == null) {
                        top = parent;
                        placeholderParent = parent;
                    }
                }
                // For an orphan file the parent scan node is absent, so its archive context comes
                // from the placeholder, which is the empty string.
                this.visitLeaf(node, nodeMap.get(node.getParentId()), parent);
            } else {
                parentNode = nodeMap.get(node.getParentId());
                final ECompositeElement child = visitPre(node, parentNode, parent);
                mapping.put(node.getId(), child);
                // This assertion also fails once a placeholder exists, because the placeholder is
                // already the root.
                if (parent == null) {
                    Assert.isNull(top, "2 nodes without parent");
                    top = child;
                }
            }
        }

        // Runs once on the full tree. For an empty list, top is still null at this point.
        getSignatureComputer().setSignatures(top);

        return top;
    }
}

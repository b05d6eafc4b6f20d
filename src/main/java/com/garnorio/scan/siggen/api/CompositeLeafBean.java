/*
 * Leaf snapshot of a scan node: copies the node through AbstractCompositeNode and rejects any type
 * other than FILE with IllegalArgumentException from Spring's Assert.
 */
package com.garnorio.scan.siggen.api;

import com.garnorio.scan.scanner.api.NodeType;

import org.springframework.util.Assert;

public class CompositeLeafBean extends AbstractCompositeNode implements ICompositeNode {
	public CompositeLeafBean(ICompositeNode element) {
		super(element);

		Assert.isTrue(NodeType.FILE.equals(getType()), "CompositeNodeLeaf must be a FILE");
	}
}

/*
 * Tree node with children: composite children that are elements themselves, and leaf children that
 * are plain nodes.
 */
package com.garnorio.scan.siggen.api;

import java.util.List;

public interface ICompositeElement extends ISimpleElement {
	List<? extends ICompositeElement> getCompositeChildren();

	List<? extends ICompositeNode> getLeafChildren();
}

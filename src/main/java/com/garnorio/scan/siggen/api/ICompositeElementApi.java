/*
 * Read-only lookups over scan node trees by scan UUID and node id. They cover single elements and
 * leaves, the root element, the children of a parent, and nodes across several scans matched by
 * path and archive context or by a signature pair. Single-item lookups return Guava Optional, and
 * the bulk id lookup returns a map with Long keys.
 */
package com.garnorio.scan.siggen.api;

import com.garnorio.kb.match.api.SignaturePair;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface ICompositeElementApi {

	Optional<ISimpleElement> findByScanIdAndId(UUID scanId, long id);

	Optional<ICompositeElement> findRootCompositeElement(UUID scanId);

	Optional<ICompositeNode> findLeafByScanIdAndId(UUID scanId, long id);

	Optional<ICompositeElement> findByScanId(UUID scanId, boolean withSize);

	List<ICompositeElement> findCompositeElementChildren(UUID scanId, Long parentId);

	List<ICompositeNode> findCompositeLeafChildren(UUID scanId, Long parentId);

	List<ICompositeNode> findPathBasedComposites(Collection<UUID> scanIds, String path, String archiveContext);

	List<ICompositeNode> findSignatureBasedComposites(Collection<UUID> scanIds, SignaturePair signaturePair);

	Map<Long, ICompositeNode> findByScanIdAndNodeIds(UUID scanId, Collection<Long> nodeIds);
}

/*
 * Repository for composite leaf rows that share the element key type. Per scan, its queries return
 * the leaves carrying a SHA-1 or clean SHA-1 value, and the leaves under one parent sorted by
 * name.
 */
package com.garnorio.scan.siggen.repository;

import com.garnorio.core.jpa.repository.IBdsRepository;
import com.garnorio.scan.siggen.api.ICompositeNode;
import com.garnorio.scan.siggen.entity.ECompositeLeaf;
import com.garnorio.scan.siggen.entity.ECompositeNodePk;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;

public interface ICompositeLeafRepository extends IBdsRepository<ECompositeLeaf, ECompositeNodePk> {
    @Query("from ECompositeLeaf where pk.scanId =?1 and (sha1 is not null or cleanSha1 is not null)")
    public List<ICompositeNode> findByScanIdAndNonNullSha1Hash(UUID scanId);

    @Query("from ECompositeLeaf where pk.scanId=?1 and parentId=?2 order by name")
    public List<ICompositeNode> findChildren(UUID scanId, Long parentId);
}

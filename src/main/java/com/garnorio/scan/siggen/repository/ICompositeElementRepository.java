/*
 * Declares JPA queries over composite elements whose key includes a scan id, returning a scan's
 * elements root-first, the one element at a given depth, or a parent's children.
 */
package com.garnorio.scan.siggen.repository;

import com.garnorio.core.jpa.repository.IBdsRepository;
import com.garnorio.scan.siggen.api.ICompositeElement;
import com.garnorio.scan.siggen.api.ICompositeNode;
import com.garnorio.scan.siggen.entity.ECompositeElement;
import com.garnorio.scan.siggen.entity.ECompositeNodePk;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;

public interface ICompositeElementRepository extends IBdsRepository<ECompositeElement, ECompositeNodePk> {

    public ECompositeElement findByName(String name);

    /**
     * Ascending distance puts the root first, so callers get elements level by level.
     */
    @Query("from ECompositeElement where pk.scanId =?1 order by distanceFromRoot asc")
    public List<ICompositeNode> findByScanId(UUID scanId);

    @Query("from ECompositeElement where pk.scanId =?1 and distanceFromRoot=?2")
    public ECompositeElement findByScanIdAndDistanceFromRoot(UUID scanId, int distanceFromRoot);

    public List<ECompositeElement> findByParent(ECompositeElement parent);

    /**
     * Children match on the parent's id within one scan and come sorted by type, then name.
     */
    @Query("from ECompositeElement where pk.scanId=?1 and parentId=?2 order by type, name")
    public List<ICompositeElement> findChildren(UUID scanId, Long parentId);

}

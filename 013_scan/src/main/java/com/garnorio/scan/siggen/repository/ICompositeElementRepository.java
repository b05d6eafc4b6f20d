/*
 * Spring Data repository for composite element rows keyed by a scan id plus node key. Derived
 * finders look up rows by name or by parent entity, while the JPQL queries limit each lookup to
 * one scan and order the results for walking the tree.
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
     * Results are sorted by depth, so all depth-0 nodes come before depth-1 nodes, and so on.
     */
    @Query("from ECompositeElement where pk.scanId =?1 order by distanceFromRoot asc")
    public List<ICompositeNode> findByScanId(UUID scanId);

    @Query("from ECompositeElement where pk.scanId =?1 and distanceFromRoot=?2")
    public ECompositeElement findByScanIdAndDistanceFromRoot(UUID scanId, int distanceFromRoot);

    public List<ECompositeElement> findByParent(ECompositeElement parent);

    /**
     * Children are grouped by type first and then sorted by name, unlike the root-level query,
     * which sorts by name only.
     */
    @Query("from ECompositeElement where pk.scanId=?1 and parentId=?2 order by type, name")
    public List<ICompositeElement> findChildren(UUID scanId, Long parentId);

    @Query("from ECompositeElement where pk.scanId=?1 and parentId=null order by name")
    public List<ICompositeElement> findRootChildren(UUID scanId);

}

/*
 * Revision-aware repository that converts scan group entities to the API ScanGroup type. Its one
 * query fetches the groups whose code location id is in a given collection, bound through the
 * named parameter codeLocationIds.
 */
package com.garnorio.scan.siggen.repository;

import com.garnorio.core.jpa.repository.IBdsConvertibleRevisionRepository;
import com.garnorio.scan.siggen.api.ScanGroup;
import com.garnorio.scan.siggen.entity.EScanGroup;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface IScanGroupRepository extends IBdsConvertibleRevisionRepository<EScanGroup, ScanGroup, UUID> {

    @Query("SELECT u FROM EScanGroup u WHERE u.codeLocationId in :codeLocationIds")
    public List<EScanGroup> getScanGroupForCodeLocationKeys(@Param("codeLocationIds") Collection<UUID> codeLocationKeys);
}

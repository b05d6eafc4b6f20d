/*
 * Repository for scan entities keyed by UUID and convertible to the API Scan type, with derived
 * finders by string id and by scan source type plus source id.
 */
package com.garnorio.scan.siggen.repository;

import com.garnorio.core.jpa.repository.IBdsConvertibleRepository;
import com.garnorio.scan.scanner.api.Scan;
import com.garnorio.scan.siggen.entity.EScan;

import java.util.List;
import java.util.UUID;

public interface IScanRepository extends IBdsConvertibleRepository<EScan, Scan, UUID> {

    public EScan findById(String id);

    public List<EScan> findByScanSourceTypeAndScanSourceId(String type, String id);

}

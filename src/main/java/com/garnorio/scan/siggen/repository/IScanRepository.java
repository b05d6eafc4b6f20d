/*
 * Scan entity storage keyed by UUID, typed over the stored EScan, the API Scan and the key through
 * IBdsConvertibleRepository.
 */
package com.garnorio.scan.siggen.repository;

import com.garnorio.core.jpa.repository.IBdsConvertibleRepository;
import com.garnorio.scan.scanner.api.Scan;
import com.garnorio.scan.siggen.entity.EScan;

import java.util.List;
import java.util.UUID;

public interface IScanRepository extends IBdsConvertibleRepository<EScan, Scan, UUID> {
	EScan findById(UUID id);

	/**
	 * Both values must match, and several scans may share one source, hence the list.
	 */
	List<EScan> findByScanSourceTypeAndScanSourceId(String scanSourceType, String scanSourceId);
}

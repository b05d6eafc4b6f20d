package com.garnorio.scan.siggen.api;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.validation.constraint.EntityExists;
import com.garnorio.core.validation.constraint.NotNullOrBlank;
import com.garnorio.scan.scanner.api.Scan;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.springframework.security.access.annotation.Secured;

/**
 * Queries over scans and code base sizes.
 */
public interface IScanQueryApi {
	@Secured("PERMISSION_SCAN_READ")
	Page<Scan> searchScans(@NotNull @Valid PageRequest pageRequest, ScanSearchCriteria criteria);

	long getTotalCodeBaseSize();

	/**
	 * Total code base size that excludes the given host and base directory; both must be
	 * non-blank.
	 */
	long getExcludedTotalCodeBaseSize(@NotNullOrBlank String hostName, @NotNullOrBlank String baseDir);

	/**
	 * Get the latest incomplete scans for every ScanGroupId
	 * 
	 * @return Latest incomplete scans
	 */
	Collection<Scan> getLatestIncompleteScans();

	/**
	 * Get the scan count mapped by its scan group id. Incomplete toggles
	 * complete and incomplete scans within the group.
	 * 
	 * @return Scan count map mapped by scan group id
	 */
	Map<UUID, Integer> getScanCountByScanGroupId(boolean incomplete);

	/**
	 * With incomplete set, returns the group's incomplete scans; otherwise its complete scans.
	 */
	List<Scan> getScans(@NotNull @Valid @EntityExists(entityType = "SG") UUID scanGroupId,
			boolean incomplete);
}

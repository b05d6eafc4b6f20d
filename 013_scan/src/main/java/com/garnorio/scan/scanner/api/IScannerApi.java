/*
 * Declares the scan service contract for fetching, creating, deleting, listing and paging scans,
 * and for reading the signature Version. Every read method requires the PERMISSION_SCAN_READ
 * authority through Spring Security's @Secured. Create is gated by the ISCAN feature instead.
 * Arguments carry bean-validation constraints such as @NotNull.
 */
package com.garnorio.scan.scanner.api;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.security.registration.api.SecuredFeature;
import com.garnorio.core.validation.constraint.NoNullElement;
import com.telnovia.blackduck.common.api.Version;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import org.springframework.security.access.annotation.Secured;

public interface IScannerApi {
	@Secured("PERMISSION_SCAN_READ")
	Optional<Scan> get(@NotNull UUID scanId);

	@SecuredFeature(features = { "ISCAN" })
	Scan create(@NotNull ScanContainer scanParameters);

	void deleteScan(@NotNull UUID scanId);

	@Secured("PERMISSION_SCAN_READ")
	List<Scan> findAll();

	@Secured("PERMISSION_SCAN_READ")
	Map<UUID, Scan> findByIds(@NotNull @NoNullElement Collection<UUID> scanIds);

	@Secured("PERMISSION_SCAN_READ")
	Page<Scan> findByOwnerEntityKeyToken(@NotNull PageRequest pageRequest, @NotNull String ownerEntityKeyToken);

	@Secured("PERMISSION_SCAN_READ")
	Version getSignatureVersion();
}

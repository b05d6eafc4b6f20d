/*
 * Scan-group service contract together with its events. A group is keyed by UUID and tied to a
 * host name and base directory, an optional code location and a current scan. The methods create,
 * find, page, delete and link groups. Every find and paging method requires PERMISSION_SCAN_READ.
 * Arguments use @EntityExists with entity type "SG" for groups and "CL" for code locations. The
 * created, deleted and updated events each wrap a ScanGroup payload and share the IScanGroupEvent
 * marker.
 */
package com.garnorio.scan.siggen.api;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.event.AbstractEvent;
import com.garnorio.core.event.EntityEvent;
import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.security.annotation.SecuredEntity;
import com.garnorio.core.validation.constraint.EntityExists;
import com.garnorio.core.validation.constraint.NotNullOrBlank;
import com.garnorio.scan.scanner.api.Scan;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.springframework.security.access.annotation.Secured;

public interface IScanGroupApi {

	/**
	 * Gives all three scan-group event classes one common type, so a listener can accept any of
	 * them.
	 */
	public static interface IScanGroupEvent {
	}

	public static class ScanGroupCreated extends EntityEvent<ScanGroup> implements IScanGroupEvent {

		public ScanGroupCreated(ScanGroup payload) {
			super(payload, "CREATE");
		}

	}

	public static class ScanGroupDeleted extends EntityEvent<ScanGroup> implements IScanGroupEvent {

		public ScanGroupDeleted(ScanGroup payload) {
			super(payload, "DELETE");
		}

		/**
		 * For a deletion caused by another event, which is handed to EntityEvent as
		 * cascadedParentEvent.
		 */
		public ScanGroupDeleted(ScanGroup payload, AbstractEvent<?> cascadedParentEvent) {
			super(payload, "DELETE", cascadedParentEvent);
		}
	}

	public static class ScanGroupUpdated extends EntityEvent<ScanGroup> implements IScanGroupEvent {

		public ScanGroupUpdated(ScanGroup payload) {
			super(payload, "UPDATE");
		}

	}

	ScanGroup createScanGroup(@NotNull @Valid ScanGroup scanGroup);

	@Secured("PERMISSION_SCAN_READ")
	Optional<ScanGroup> findScanGroup(@NotNull @SecuredEntity(entityType = "SG") UUID scanGroupId);

	@Secured("PERMISSION_SCAN_READ")
	Optional<ScanGroup> findScanGroupByScan(@NotNull @EntityExists @SecuredEntity Scan scan);

	@Secured("PERMISSION_SCAN_READ")
	Optional<ScanGroup> findScanGroupByHostNameBaseDir(@NotNullOrBlank String hostName, @NotNullOrBlank String baseDir);

	@Secured("PERMISSION_SCAN_READ")
	Optional<ScanGroup> findScanGroupForCodeLocation(@NotNull @EntityExists(entityType = "CL") @SecuredEntity EntityKey codeLocationKey);

	void deleteScanGroup(@NotNull UUID scanGroupId);

	@Secured("PERMISSION_SCAN_READ")
	Page<ScanGroup> findScanGroupsByCodeLocationId(@NotNull @Valid PageRequest pageRequest,
			@NotNull Collection<UUID> codeLocationIds, String hostName, String baseDir);

	@Secured("PERMISSION_SCAN_READ")
	Page<ScanGroup> findScanGroups(@NotNull @Valid PageRequest pageRequest, String hostName, String baseDir);

	ScanGroup setCodeLocation(@NotNull @EntityExists(entityType = "SG") UUID scanGroupId,
			@EntityExists(entityType = "CL") UUID codeLocationId);

	ScanGroup setScanGroupCurrentScan(@NotNull @EntityExists Scan scan);

	ScanGroup unsetScanGroupCurrentScanId(@NotNull @EntityExists(entityType = "SG") UUID scanGroupId);

	/**
	 * Find the default scan group for the scan, or create it if it does not exist.
	 */
	ScanGroup findOrCreateScanGroup(@NotNull Scan scan);

	@Secured("PERMISSION_SCAN_READ")
	Map<UUID, ScanGroup> findScanGroupForCodeLocationIds(@NotNull Collection<UUID> codeLocationIds);
}

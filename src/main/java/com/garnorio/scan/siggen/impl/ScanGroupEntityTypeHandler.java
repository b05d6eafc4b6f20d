/*
 * Answers audit lookups for scan groups. Both methods load the group by id through the injected
 * scan group API on every call. The related-entity lookup returns the group's code location key as
 * its single related entity, or an empty set when the group is not found or has no key.
 */
package com.garnorio.scan.siggen.impl;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.impl.AbstractEntityTypeHandler;
import com.garnorio.scan.siggen.api.IScanGroupApi;
import com.garnorio.scan.siggen.api.ScanGroup;
import com.garnorio.scan.siggen.entity.EScanGroup;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * Entity type handler for ScanGroup that adds the scan group's code location
 * as a related audit entity.
 *
 */
public class ScanGroupEntityTypeHandler extends AbstractEntityTypeHandler<ScanGroup> {
	private final static String URI_NAME = "scangroups";
	private final IScanGroupApi api;

	public ScanGroupEntityTypeHandler(IScanGroupApi api) {
		super("SG", URI_NAME, EScanGroup.class);
		this.api = api;
	}

	@Override
	public Set<EntityKey> getRelatedAuditEntities(UUID entityId) {
		Optional<ScanGroup> scanGroupOptional = api.findScanGroup(entityId);
		if (scanGroupOptional.isPresent()) {
			ScanGroup scanGroup = scanGroupOptional.get();
			// ImmutableSet.of rejects null elements, so the null check must come before the set is
			// built.
			if (scanGroup.getCodeLocationKey() != null) {
				return ImmutableSet.of(scanGroup.getCodeLocationKey());
			}
		}
		return Collections.emptySet();
	}

	@Override
	public Optional<ScanGroup> retrieve(UUID entityId) {
		return api.findScanGroup(entityId);
	}

}

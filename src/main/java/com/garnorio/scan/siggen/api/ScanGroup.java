/*
 * Mutable scan-group entity of type "SG". It holds a UUID id, a host name and a base directory
 * (validation requires both to be non-blank), a code location key that must exist as a "CL"
 * entity, and the id of its current scan. A group can be built empty, seeded from a Scan, or
 * copied from another group.
 */
package com.garnorio.scan.siggen.api;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.validation.constraint.EntityExists;
import com.garnorio.core.validation.constraint.NotNullOrBlank;
import com.garnorio.scan.scanner.api.Scan;
import com.google.common.base.Objects;

import java.util.UUID;

public class ScanGroup implements IEntity {

	private UUID id;

	@NotNullOrBlank
	private String baseDir;

	@NotNullOrBlank
	private String hostName;

	@EntityExists(entityType = "CL")
	private EntityKey codeLocationKey;

	private UUID currentScanId;

	public ScanGroup() {
		super();
	}

	/**
	 * Takes only the host name and base directory, so the id, code location and current scan stay
	 * null until set.
	 */
	public ScanGroup(Scan scan) {
		super();
		baseDir = scan.getBaseDir();
		hostName = scan.getHostName();
	}

	/**
	 * Assigns references field by field, so the EntityKey is shared with the source rather than
	 * duplicated.
	 */
	public ScanGroup(ScanGroup group) {
		super();
		id = group.id;
		baseDir = group.baseDir;
		hostName = group.hostName;
		codeLocationKey = group.codeLocationKey;
		currentScanId = group.currentScanId;
	}

	public String getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public EntityKey getCodeLocationKey() {
		return codeLocationKey;
	}

	public void setCodeLocationKey(EntityKey codeLocationKey) {
		this.codeLocationKey = codeLocationKey;
	}

	public UUID getCurrentScanId() {
		return currentScanId;
	}

	public void setCurrentScanId(UUID currentScanId) {
		this.currentScanId = currentScanId;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getEntityType() {
		return "SG";
	}

	public UUID getId() {
		return id;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("id", id)
				.add("hostName", hostName)
				.add("codeLocationKey", codeLocationKey)
				.add("currentScanId", currentScanId)
				.add("baseDir", baseDir)
				.toString();
	}
}

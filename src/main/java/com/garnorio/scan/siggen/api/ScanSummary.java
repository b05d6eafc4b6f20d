package com.garnorio.scan.siggen.api;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.scan.scanner.api.Scan;
import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * A Scan Summary is a representation of a Scan that has passed through the Scan
 * Processing Pipeline, which constructs the Scan Composite that is saved to the
 * database. This is similar to the Scan interface, but contains extra fields
 * such as the Scan Group.
 *
 */
public class ScanSummary {

	private final ScanGroup scanGroup;

	private final Scan scan;

	/**
	 * Both arguments are required, so an instance always holds a non-null scan group and scan; the
	 * constructor throws a NullPointerException otherwise.
	 */
	public ScanSummary(final ScanGroup scanGroup, final Scan scan) {
		Preconditions.checkNotNull(scanGroup, "Scan group must be initialized.");
		Preconditions.checkNotNull(scan, "Scan must be initialized.");
		this.scanGroup = scanGroup;
		this.scan = scan;
	}

	public ScanGroup getScanGroup() {
		return this.scanGroup;
	}

	public EntityKey getCodeLocationEntityKey() {
		// The null check on the scan group never fires after construction, but the code location
		// key it returns may itself be null.
		return this.scanGroup != null ? this.scanGroup.getCodeLocationKey() : null;
	}

	public UUID getCodeLocationId() {
		final EntityKey codeLocationEntityKey = getCodeLocationEntityKey();
		// Returns null when the scan group has no code location key, rather than throwing.
		return codeLocationEntityKey != null ? codeLocationEntityKey.getEntityId() : null;
	}

	public Scan getScan() {
		return this.scan;
	}

	/**
	 * The host where the scan was ran, delegated to {@link Scan#getHostName()}
	 */
	public String getHostName() {
		// The scan is never null once constructed, so this returns whatever the scan reports,
		// which may be null.
		return this.scan != null ? this.scan.getHostName() : null;
	}

	/**
	 * The base directory that was scanned, delegated to
	 * {@link Scan#getBaseDir()}
	 */
	public String getBaseDirectory() {
		return this.scan != null ? this.scan.getBaseDir() : null;
	}

}

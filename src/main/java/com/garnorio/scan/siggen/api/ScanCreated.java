/*
 * Event carrying a newly created Scan as its payload, together with a size value supplied by
 * whoever raises it.
 */
package com.garnorio.scan.siggen.api;

import com.garnorio.core.event.AbstractEvent;
import com.garnorio.scan.scanner.api.Scan;

public class ScanCreated extends AbstractEvent<Scan> implements IScanEvent {
	private final long size;

	public ScanCreated(Scan payload, long size) {
		super(payload);
		this.size = size;
	}

	public long getSize() {
		return size;
	}
}

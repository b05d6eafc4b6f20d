package com.garnorio.scan.siggen.api;

import com.garnorio.core.event.AbstractEvent;
import com.garnorio.scan.scanner.api.Scan;

/**
 * Published when a scan is updated.
 */
public class ScanUpdated extends AbstractEvent<Scan> implements IScanEvent {

	public ScanUpdated(Scan payload) {
		super(payload);
	}

}

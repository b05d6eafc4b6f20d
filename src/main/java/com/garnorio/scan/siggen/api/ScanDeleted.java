/*
 * Event carrying a deleted Scan as its payload, with no fields of its own.
 */
package com.garnorio.scan.siggen.api;

import com.garnorio.core.event.AbstractEvent;
import com.garnorio.scan.scanner.api.Scan;

public class ScanDeleted extends AbstractEvent<Scan> implements IScanEvent {

	public ScanDeleted(Scan payload) {
		super(payload);
	}

}

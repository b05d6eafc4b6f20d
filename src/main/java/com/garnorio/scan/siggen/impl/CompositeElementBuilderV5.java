/*
 * Exposes the V4 composite-element building under another class by forwarding each constructor's
 * arguments unchanged to the matching V4 constructor; no method is overridden, so build behaves
 * the same.
 */
package com.garnorio.scan.siggen.impl;

import com.garnorio.scan.scanner.api.ScanContainer;
import com.garnorio.scan.siggen.api.IComponentVersionParser;
import com.garnorio.scan.siggen.entity.EScan;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * This builder is the same as V4.
 */
@NotThreadSafe
public class CompositeElementBuilderV5 extends CompositeElementBuilderV4 {

	public CompositeElementBuilderV5(ScanContainer scanContainer,
			IComponentVersionParser componentVersionParser) {
		super(scanContainer, componentVersionParser);
	}

	public CompositeElementBuilderV5(EScan scan,
			IComponentVersionParser componentVersionParser) {
		super(scan, componentVersionParser);
	}
}

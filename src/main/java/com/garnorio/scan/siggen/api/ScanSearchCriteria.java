/*
 * Immutable set of optional scan search filters: host, base directory, and an earliest and a
 * latest day. Each null constructor argument becomes Optional.absent, so no getter ever returns
 * null. The three-argument constructor leaves the base directory absent.
 */
package com.garnorio.scan.siggen.api;

import com.google.common.base.Optional;

import org.joda.time.DateMidnight;

public final class ScanSearchCriteria {

	private final Optional<DateMidnight> earliest;

	private final Optional<DateMidnight> latest;

	private final Optional<String> host;

	private final Optional<String> baseDir;

	public ScanSearchCriteria(String host, DateMidnight start, DateMidnight end) {
		this(host, start, end, null);
	}

	public ScanSearchCriteria(String host, DateMidnight start, DateMidnight end, String baseDir) {
		super();
		this.host = Optional.fromNullable(host);
		earliest = Optional.fromNullable(start);
		latest = Optional.fromNullable(end);
		this.baseDir = Optional.fromNullable(baseDir);
	}

	public Optional<DateMidnight> getEarliest() {
		return earliest;
	}

	public Optional<DateMidnight> getLatest() {
		return latest;
	}

	public Optional<String> getHost() {
		return host;
	}

	public Optional<String> getBaseDir() {
		return baseDir;
	}
}

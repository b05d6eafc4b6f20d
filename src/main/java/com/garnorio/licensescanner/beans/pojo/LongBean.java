/*
 * Mutable wrapper for one long value, read and written through getLong and setLong; the
 * no-argument constructor leaves it at 0.
 */
package com.garnorio.licensescanner.beans.pojo;

public class LongBean {

	private long ln;

	public LongBean() {
		super();
	}

	public LongBean(long ln) {
		super();
		this.ln = ln;
	}

	public long getLong() {
		return ln;
	}

	public void setLong(long ln) {
		this.ln = ln;
	}
}

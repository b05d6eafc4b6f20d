package com.garnorio.licensescanner.beans.pojo;

/**
 * Holder for a single String value, passed to mapped statements as #{string}.
 */
public class StringBean {

	private String string;

	public StringBean(String string) {
		super();
		this.string = string;
	}

	public String getString() {
		return string;
	}
}

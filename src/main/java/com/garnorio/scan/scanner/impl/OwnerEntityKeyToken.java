/*
 * Holds an owner key as "type#id" and checks that form. Either constructor can yield an invalid or
 * null token, which valid reports and the getters reject.
 */
package com.garnorio.scan.scanner.impl;

/**
 * OwnerEntityKeyToken must be in the form
 * <type>#<id>
 * 
 */
public class OwnerEntityKeyToken {
	private final String token;
	private final char delim = '#';
	private final int delimLength = 1;

	
	public OwnerEntityKeyToken(final String type, final String id) {
		if ((type != null) && (id != null)) {
			token = type + delim + id;
		} else {
			token = null;
		}
	}
	
	public OwnerEntityKeyToken(final String token) {
		this.token = token;
	}
	
	public boolean valid() {
		if ((token == null) || ("".equals(token.trim()))) {
			return false;
		} 
		final int delimIndex = token.indexOf(delim);
		// Rejects tokens shorter than 3 characters, the size of "a#b".
		if (token.length() < (delimLength + (2 * delimLength))) {
			return false;
		}
		// This rejects a missing '#' (index -1) and an empty type (index 0).
		if (delimIndex < delimLength) {
			return false;
		}
		// Rejects an empty id, where '#' is the last character.
		if (delimIndex >= token.length() - delimLength) {
			return false;
		}
		return true;
	}
	
	public String getId() {
		if (!valid()) {
			throw new IllegalArgumentException(token);
		}
		// The split is at the first '#', so "a#b#c" has type "a" and id "b#c".
		return token.substring(token.indexOf(delim) + delimLength);
	}
	
	public String getType() {
		if (!valid()) {
			throw new IllegalArgumentException(token);
		}
		return token.substring(0, token.indexOf(delim));
	}
	
	public String getToken() {
		return token;
	}
}

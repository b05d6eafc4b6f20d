/*
 * Carries the message for a denied access, plus a flag that tells handlers whether the user still
 * has read permission.
 */
package com.garnorio.core.exception;

import com.garnorio.core.message.MessageValue;

/**
 * Exception thrown when access is denied
 *
 */
public class AuthorizationException extends GarnoRioException {
	private final boolean userHasReadPermission;

	public AuthorizationException(final MessageValue messageValue, boolean userHasReadPermission) {
		super(messageValue);
		this.userHasReadPermission = userHasReadPermission;
	}

	public boolean userHasReadPermission() {
		return userHasReadPermission;
	}
}

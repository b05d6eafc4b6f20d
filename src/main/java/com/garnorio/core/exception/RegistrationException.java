package com.garnorio.core.exception;

import com.garnorio.core.message.MessageValue;

/**
 * Exception thrown when an error occurs while performing registration.
 *
 */
public class RegistrationException extends GarnoRioException {

	/**
	 * Carries only a message value; no cause or other state is kept.
	 */
	public RegistrationException(final MessageValue messageValue) {
		super(messageValue);
	}

}

/*
 * Models the three-way trust prompt as a JAAS ChoiceCallback whose choice indexes are the Trust
 * enum ordinals, so a handler picks an index and callers read back an enum value. Subclasses
 * supply only the host shown in the prompt.
 */
package com.garnorio.core.tool.util;

import java.text.MessageFormat;

import javax.security.auth.callback.ChoiceCallback;

/**
 * An abstract callback to inform the user of an invalid certificate and prompt an action.
 *
 */
public abstract class InvalidCertificateCallback extends ChoiceCallback {
	private static final long serialVersionUID = 1L;

	public enum Trust {
		NEVER,
		ONCE,
		ALWAYS
	}

	protected InvalidCertificateCallback(String host) {
		// Allows a single selection, with NEVER (index 0) as the default.
		super(prompt(host), choices(), Trust.NEVER.ordinal(), false);
	}

	public Trust getSelectedTrust() {
		int[] selectedIndexes = getSelectedIndexes();
		// With nothing selected the answer is NEVER, so an unanswered prompt rejects the
		// certificate.
		if (selectedIndexes != null && selectedIndexes.length > 0)
			return Trust.values()[selectedIndexes[0]];
		else
			return Trust.NEVER;
	}

	public void setSelectedTrust(Trust trust) {
		setSelectedIndex(trust.ordinal());
	}

	private static final String prompt(String host) {
		return MessageFormat.format("Cannot verify the identity of the server \"{0}\". The certificate for this server is invalid. Would you like to connect anyway?", host);
	}

	private static final String[] choices() {
		// Labels are placed by ordinal, so reordering the enum keeps each label on its own value.
		String[] choices = new String[Trust.values().length];
		choices[Trust.NEVER.ordinal()] = "Cancel";
		choices[Trust.ONCE.ordinal()] = "Continue";
		choices[Trust.ALWAYS.ordinal()] = "Always Connect";
		return choices;
	}
}

/*
 * Defines i18n message keys for scanner problems, pairing each braced key string with a
 * MessageDefinition built from it; the unknown-error-code definition is also given the name
 * "errorCode".
 */
package com.garnorio.scan.api.i18n;

import com.garnorio.core.message.MessageDefinition;

/**
 * Message definitions for i18n
 */
final public class ScanApiMessages {
	private ScanApiMessages() {
	}

	public static final String PROBLEM_GENERIC_ERROR_CODE = "{scan.scanner.problem.generic_error}";
	public static final MessageDefinition PROBLEM_GENERIC_ERROR = new MessageDefinition(PROBLEM_GENERIC_ERROR_CODE);

	public static final String PROBLEM_UNKNOWN_ERRORCODE_CODE = "{scan.scanner.problem.unknown_errorcode}";
	public static final MessageDefinition PROBLEM_UNKNOWN_ERRORCODE = new MessageDefinition(
			PROBLEM_UNKNOWN_ERRORCODE_CODE, "errorCode");
}

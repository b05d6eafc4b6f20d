/*
 * Pairs each braced scanner-problem message key with a MessageDefinition built from it, so callers
 * can use either the raw key or the definition.
 */
package com.garnorio.scan.scanner.i18n;

import com.garnorio.core.message.MessageDefinition;

public interface ScanScannerMessages {
	public static final String PROBLEM_GENERIC_ERROR_CODE = "{scan.scanner.problem.generic_error}";
	public static final MessageDefinition PROBLEM_GENERIC_ERROR = new MessageDefinition(PROBLEM_GENERIC_ERROR_CODE);

	public static final String PROBLEM_UNKNOWN_ERRORCODE_CODE = "{scan.scanner.problem.unknown_errorcode}";
	/**
	 * Also passes "errorCode" to the definition, where the generic error passes only its key.
	 */
	public static final MessageDefinition PROBLEM_UNKNOWN_ERRORCODE = new MessageDefinition(
			PROBLEM_UNKNOWN_ERRORCODE_CODE, "errorCode");
}

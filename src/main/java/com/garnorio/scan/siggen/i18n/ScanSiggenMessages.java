/*
 * Holds message codes for scan-group constraint and validation errors; as interface fields they
 * are implicitly public, static and final.
 */
package com.garnorio.scan.siggen.i18n;

import com.garnorio.core.message.MessageDefinition;

public interface ScanSiggenMessages {


	public static final String SCANGROUP_UNIQUE_CONSTRAINT_CODE = "{scan.processor.constraint_violation.scan_scangroup_unique_group}";

	public static final String FK_SCANGROUP_SCAN_ID_ERROR = "{scan.processor.validation.scangroup_scan_id_error}";

	public static final String SCANGROUP_READONLY_PROPERTY_UPDATED_ERROR_CODE = "{scan.processor.validation.scangroup_readonly_property_updated_error}";

	/**
	 * Only this code is wrapped in a MessageDefinition, and it has an empty argument list.
	 */
	public static final MessageDefinition SCANGROUP_READONLY_PROPERTY_UPDATED_ERROR = new MessageDefinition(
			SCANGROUP_READONLY_PROPERTY_UPDATED_ERROR_CODE,
			new String[] {});
}

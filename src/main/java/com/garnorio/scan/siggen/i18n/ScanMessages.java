/*
 * Collects the validation message codes used by scan checks, each as a brace-wrapped key string
 * plus a MessageDefinition that pairs the key with the names of its arguments. Each string
 * constant is declared before its definition so the definition can reuse it, and callers can use
 * either the raw key or the full definition. The class holds only constants and cannot be
 * instantiated.
 */
package com.garnorio.scan.siggen.i18n;

import com.garnorio.core.message.MessageDefinition;

public final class ScanMessages {

	/**
	 * The private constructor keeps this holder from being instantiated; every member is static.
	 */
	private ScanMessages() {
	}

	public static final String GENERIC_ERROR_CODE = "{scan.validation.generic_error}";

	/**
	 * The generic message carries a single argument, errorCode.
	 */
	public static final MessageDefinition GENERIC_ERROR = new MessageDefinition(GENERIC_ERROR_CODE, new String[] {
			"errorCode" });

	public static final String SCAN_ALREADY_EXISTS_CODE = "{scan.validation.scan_already_exist}";
	/**
	 * Argument names differ by case: scanKey when a scan already exists, scanId when one is not
	 * found.
	 */
	public static final MessageDefinition SCAN_ALREADY_EXISTS = new MessageDefinition(SCAN_ALREADY_EXISTS_CODE,
			new String[] { "scanKey" });
	public static final String SCAN_NOT_FOUND_CODE = "{scan.validation.scan_not_found}";
	public static final MessageDefinition SCAN_NOT_FOUND = new MessageDefinition(SCAN_NOT_FOUND_CODE,
			new String[] { "scanId" });
	public static final String SCAN_CONTAINER_MISSING_SCAN_NODE_CODE = "{scan.validation.scan_container_missing_scan_node}";
	/**
	 * An empty array marks a message that takes no arguments, as with the two version-required
	 * messages further down.
	 */
	public static final MessageDefinition SCAN_CONTAINER_MISSING_SCAN_NODE = new MessageDefinition(
			SCAN_CONTAINER_MISSING_SCAN_NODE_CODE, new String[] {});

	public static final String SCAN_CONTAINER_INCOMPATIBLE_VERSION_CODE = "{scan.validation.scan_container_incompatible_version}";

	public static final MessageDefinition SCAN_CONTAINER_INCOMPATIBLE_VERSION = new MessageDefinition(
			SCAN_CONTAINER_INCOMPATIBLE_VERSION_CODE, new String[] { "scanContainerVersion", "cliVersionMinimum" });
	public static final String SCAN_CONTAINER_INCOMPATIBLE_SIGNATURE_VERSION_CODE = "{scan_container_incompatible_signture_version}";

	public static final MessageDefinition SCAN_CONTAINER_INCOMPATIBLE_SIGNATURE_VERSION = new MessageDefinition(
			SCAN_CONTAINER_INCOMPATIBLE_SIGNATURE_VERSION_CODE, new String[] { "scanContainerSignatureVersion",
					"signatureVersion" });
	public static final String SCAN_CONTAINER_VERSION_REQUIRED_CODE = "{scan.validation.scan_container_version_required}";

	public static final MessageDefinition SCAN_CONTAINER_VERSION_REQUIRED = new MessageDefinition(
			SCAN_CONTAINER_VERSION_REQUIRED_CODE, new String[] {});

	public static final String SCAN_CONTAINER_SIGNATURE_VERSION_REQUIRED_CODE = "{scan.validation.scan_container_signature_version_required}";

	public static final MessageDefinition SCAN_CONTAINER_SIGNATURE_VERSION_REQUIRED = new MessageDefinition(
			SCAN_CONTAINER_SIGNATURE_VERSION_REQUIRED_CODE, new String[] {});

	public static final String MISSING_PROPERTY_CODE = "{scan.validation.missing_property}";

	/**
	 * MISSING_PROPERTY and SCAN_VALUE_MUST_BE_NULL both name their single argument valueName, so
	 * the same property name can feed either message.
	 */
	public static final MessageDefinition MISSING_PROPERTY = new MessageDefinition(MISSING_PROPERTY_CODE,
			new String[] { "valueName" });

	public static final String SCAN_VALUE_MUST_BE_NULL_CODE = "{scan.validation.valu_must_be_null}";

	public static final MessageDefinition SCAN_VALUE_MUST_BE_NULL = new MessageDefinition(SCAN_VALUE_MUST_BE_NULL_CODE,
			new String[] { "valueName" });

	public static final String SCAN_OWNER_KEY_INVALID_CODE = "{scan.validation.scan_owner_key_invalid}";
	public static final MessageDefinition SCAN_OWNER_KEY_INVALID = new MessageDefinition(SCAN_OWNER_KEY_INVALID_CODE,
			new String[] { "value" });

	public static final String COMPOSITE_ELEMENT_ERROR_CODE = "{scan.validation.composite_element_error_code}";
	public static final MessageDefinition COMPOSITE_ELEMENT_ERROR = new MessageDefinition(
			COMPOSITE_ELEMENT_ERROR_CODE,
			new String[] { "id" });

	public static final String COMPOSITE_ELEMENT_PARENT_PRESENT_CODE = "{scan.validation.composite_element_parent_present}";
	/**
	 * Takes two arguments: the element's id and the id of the parent it already has.
	 */
	public static final MessageDefinition COMPOSITE_ELEMENT_PARENT_PRESENT = new MessageDefinition(
			COMPOSITE_ELEMENT_PARENT_PRESENT_CODE,
			new String[] { "id", "existingParentId" });

	public static final String COMPOSITE_ELEMENT_DUPLICATE_ROOT_ERROR_CODE = "{scan.validation.composite_element_duplicate_root_error}";
	/**
	 * Names both conflicting roots, rootOne and rootTwo.
	 */
	public static final MessageDefinition COMPOSITE_ELEMENT_DUPLICATE_ROOT_ERROR = new MessageDefinition(
			COMPOSITE_ELEMENT_DUPLICATE_ROOT_ERROR_CODE,
			new String[] { "rootOne", "rootTwo" });

	public static final String COMPOSITE_LEAF_DEFINED_AS_ROOT_ERROR_CODE = "{scan.validation.composite_leaf_defined_as_root_error}";
	public static final MessageDefinition COMPOSITE_LEAF_DEFINED_AS_ROOT_ERROR = new MessageDefinition(
			COMPOSITE_LEAF_DEFINED_AS_ROOT_ERROR_CODE,
			new String[] { "id" });

	public static final String COMPOSITE_NONEXISTING_PARENT_REFERENCE_ERROR_CODE = "{scan.validation.composite_nonexisting_parent_reference_error}";
	/**
	 * Like the other composite messages about a single element, this one takes only id.
	 */
	public static final MessageDefinition COMPOSITE_NONEXISTING_PARENT_REFERENCE_ERROR = new MessageDefinition(
			COMPOSITE_NONEXISTING_PARENT_REFERENCE_ERROR_CODE,
			new String[] { "id" });
}

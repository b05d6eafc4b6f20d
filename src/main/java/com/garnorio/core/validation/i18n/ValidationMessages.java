package com.garnorio.core.validation.i18n;

import com.garnorio.core.message.MessageDefinition;

/**
 * The set of internationalized message strings used by Core validation.
 */
public interface ValidationMessages {
	/**
	 * VALIDATION_NULL message is for validating a null.
	 */
	public static final MessageDefinition VALIDATION_NULL = new MessageDefinition(
			"{core.validation.null}");

	/**
	 * VALIDATION_NOTNULL message is for validating NotNull.
	 */
	public static final String VALIDATION_NOTNULL_CODE = "{core.validation.not_null}";

	/**
	 * VALIDATION_NOTNULL message is for validating NotNull.
	 */
	public static final MessageDefinition VALIDATION_NOTNULL = new MessageDefinition(
			VALIDATION_NOTNULL_CODE, "type", "fieldName", "invalidValue");

	/**
	 * VALIDATION_ASSERTTRUE is for validating a boolean assert.
	 */
	public static final MessageDefinition VALIDATION_ASSERTTRUE = new MessageDefinition(
			"{core.validation.assert_true}");

	/**
	 * VALIDATION_ASSERTFALSE is for validating a false assert.
	 */
	public static final MessageDefinition VALIDATION_ASSERTFALSE = new MessageDefinition(
			"{core.validation.assert_false}");

	/**
	 * VALIDATION_MIN is for validating a minimum value.
	 */
	public static final String VALIDATION_MIN_CODE = "{core.validation.min}";

	/**
	 * VALIDATION_MIN is for validating a minimum value.
	 */
	public static final MessageDefinition VALIDATION_MIN = new MessageDefinition(
			VALIDATION_MIN_CODE,
			"type", "fieldName", "invalidValue", "value");

	/**
	 * VALIDATION_MAX is for validating a maximum value.
	 */
	public static final String VALIDATION_MAX_CODE = "{core.validation.max}";

	/**
	 * VALIDATION_MAX is for validating a maximum value.
	 */
	public static final MessageDefinition VALIDATION_MAX = new MessageDefinition(
			VALIDATION_MAX_CODE,
			"type", "fieldName", "invalidValue", "value");

	/**
	 * VALIDATION_SIZE is for validating size of a string.
	 */
	public static final String VALIDATION_SIZE_CODE = "{core.validation.size}";

	/**
	 * VALIDATION_SIZE is for validating size of a string.
	 */
	public static final MessageDefinition VALIDATION_SIZE = new MessageDefinition(
			VALIDATION_SIZE_CODE,
			"type", "fieldName", "invalidValue", "min", "max");

	/**
	 * VALIDATION_DIGITS is for validating a BigInteger, BigDecimal, double,
	 * float, or Double of digits.
	 */
	public static final MessageDefinition VALIDATION_DIGITS = new MessageDefinition(
			"{core.validation.digits}", "digits");

	/**
	 * VALIDATION_PAST is for validating a past date.
	 */
	public static final MessageDefinition VALIDATION_PAST = new MessageDefinition(
			"{core.validation.past}");

	/**
	 * VALIDATION_FUTURE is for validating a future date.
	 */
	public static final MessageDefinition VALIDATION_FUTURE = new MessageDefinition(
			"{core.validation.future}");

	/**
	 * VALIDATION_PATTERN is for validating a regular expression.
	 */
	public static final String VALIDATION_PATTERN_CODE = "{core.validation.pattern}";

	/**
	 * VALIDATION_PATTERN is for validating a regular expression.
	 */
	public static final MessageDefinition VALIDATION_PATTERN = new MessageDefinition(
			VALIDATION_PATTERN_CODE,
			"type", "fieldName", "invalidValue", "regexp");

	/**
	 * VALIDATION_DECIMALMAX is for validating a maximum value.
	 */
	public static final MessageDefinition VALIDATION_DECIMALMAX = new MessageDefinition(
			"{core.validation.decimal_max}", "value");

	/**
	 * VALIDATION_DECIMALMIN is for validating a minimum value.
	 */
	public static final MessageDefinition VALIDATION_DECIMALMIN = new MessageDefinition(
			"{core.validation.decimal_min}", "value");

	/**
	 * VALIDATION_NOTEMPTY is for validating a string.
	 */
	public static final String VALIDATION_NOTEMPTY_CODE = "{core.validation.not_empty}";

	/**
	 * VALIDATION_NOTEMPTY is for validating a string.
	 */
	public static final MessageDefinition VALIDATION_NOTEMPTY = new MessageDefinition(
			VALIDATION_NOTEMPTY_CODE);

	/**
	 * VALIDATION_CREDITCARDNUMBER is for verifying a credit card number.
	 */
	public static final MessageDefinition VALIDATION_CREDITCARDNUMBER = new MessageDefinition(
			"{core.validation.credit_card_number}");

	/**
	 * VALIDATION_EMAIL is for validating an email address.
	 */
	public static final String VALIDATION_EMAIL_CODE = "{core.validation.email}";

	/**
	 * VALIDATION_EMAIL is for validating an email address.
	 */
	public static final MessageDefinition VALIDATION_EMAIL = new MessageDefinition(
			VALIDATION_EMAIL_CODE,
			"type", "fieldName", "invalidValue");

	/**
	 * VALIDATION_LENGTH is for validating length of a string
	 */
	public static final MessageDefinition VALIDATION_LENGTH = new MessageDefinition(
			"{core.validation.length}",
			"min", "max");

	/**
	 * VALIDATION_NOTBLANK is for validating a not blank string.
	 */
	public static final String VALIDATION_NOTBLANK_CODE = "{core.validation.not_blank}";

	/**
	 * VALIDATION_NOTBLANK is for validating a not blank string.
	 */
	public static final MessageDefinition VALIDATION_NOTBLANK = new MessageDefinition(
			VALIDATION_NOTBLANK_CODE);

	/**
	 * VALIDATION_SAFEHTML is for validating safe html.
	 */
	public static final MessageDefinition VALIDATION_SAFEHTML = new MessageDefinition(
			"{core.validation.safe_html}");

	/**
	 * VALIDATION_SCRIPTASSERT is for validating a script assertion.
	 */
	public static final MessageDefinition VALIDATION_SCRIPTASSERT = new MessageDefinition(
			"{core.validation.script_assert}", "script");

	/**
	 * VALIDATION_URL is for validating an URL.
	 */
	public static final MessageDefinition VALIDATION_URL = new MessageDefinition(
			"{core.validation.url}");

	/**
	 * VALIDATION_NONULLELEMENT is for validating no null elements.
	 */
	public static final String VALIDATION_NONULLELEMENT_CODE = "{core.validation.no_null_element}";

	/**
	 * VALIDATION_NONULLELEMENT is for validating no null elements.
	 */
	public static final MessageDefinition VALIDATION_NONULLELEMENT = new MessageDefinition(
			VALIDATION_NONULLELEMENT_CODE,
			"type", "fieldName", "invalidValue");

	/**
	 * Definition for: Not Null/Blank.
	 */
	public static final String VALIDATION_NOTNULLORBLANK_CODE = "{core.validation.not_null_or_blank}";

	/**
	 * Definition for: Not Null/Blank.
	 */
	public static final MessageDefinition VALIDATION_NOTNULLORBLANK = new MessageDefinition(
			VALIDATION_NOTNULLORBLANK_CODE, "type", "fieldName",
			"invalidValue");

	/**
	 * "list" is the only argument name, unlike the per-field definitions that use "type",
	 * "fieldName" and "invalidValue".
	 */
	public static final String VALIDATION_LIST_CODE = "{core.validation.base.list}";
	public static final MessageDefinition VALIDATION_LIST = new MessageDefinition(
			VALIDATION_LIST_CODE, "list");

	/**
	 * Definition for: Object Exists.
	 */
	public static final String VALIDATION_OBJECT_EXISTS_CODE = "{core.validation.object_exists}";

	/**
	 * Definition for: Object Exists.
	 */
	public static final MessageDefinition VALIDATION_OBJECT_EXISTS = new MessageDefinition(
			VALIDATION_OBJECT_EXISTS_CODE,
			"type", "fieldName", "invalidValue");

	/**
	 * Definition for: Entity Exists.
	 */
	public static final String VALIDATION_ENTITY_EXISTS_CODE = "{core.validation.entity_exists}";

	/**
	 * Definition for: Entity Exists.
	 */
	public static final MessageDefinition VALIDATION_ENTITY_EXISTS = new MessageDefinition(
			VALIDATION_ENTITY_EXISTS_CODE,
			"type", "fieldName", "entityType", "invalidValue");

	/**
	 * VALIDATION_OBJECT_DOES_NOT_EXIST_CODE is for validating that an object
	 * exists.
	 */
	public static final String VALIDATION_OBJECT_DOES_NOT_EXIST_CODE = "{core.validation.object_does_not_exist}";

	/**
	 * VALIDATION_OBJECT_DOES_NOT_EXIST is for validating that an object
	 * exists.
	 */
	public static final MessageDefinition VALIDATION_OBJECT_DOES_NOT_EXIST = new MessageDefinition(
			VALIDATION_OBJECT_DOES_NOT_EXIST_CODE, "type", "fieldName",
			"invalidValue");

	/**
	 * Takes the same three arguments as the other field-level definitions, so it can be filled by
	 * the same argument-building code.
	 */
	public static final String VALIDATION_OBJECT_PREEXISTS_CODE = "{core.validation.object_preexists}";
	public static final MessageDefinition VALIDATION_OBJECT_PREEXISTS = new MessageDefinition(
			VALIDATION_OBJECT_PREEXISTS_CODE,
			"type", "fieldName", "invalidValue");

	/**
	 * "entityType" comes last here but before "invalidValue" in VALIDATION_ENTITY_EXISTS;
	 * arguments have to be supplied in the order given by each definition.
	 */
	public static final String VALIDATION_ENTITY_TYPE_IN_CODE = "{core.validation.entity_type_in}";
	public static final MessageDefinition VALIDATION_ENTITY_TYPE_IN = new MessageDefinition(
			VALIDATION_ENTITY_TYPE_IN_CODE, "type", "fieldName",
			"invalidValue", "entityType");

	/**
	 * There is no "invalidValue", because this message reports that the id itself is missing.
	 */
	public static final String VALIDATION_ENTITY_ID_NULL_CODE = "{core.validation.entity_id_null}";
	public static final MessageDefinition VALIDATION_ENTITY_ID_NULL = new MessageDefinition(
			VALIDATION_ENTITY_ID_NULL_CODE, "type", "fieldName");

	/**
	 * Definition for: Constraint name missing.
	 */
	public static final String DB_CONSTRAINT_NAME_MISSING_CODE = "{core.validation.db_constraint_name_missing}";

	/**
	 * Definition for: Constraint name missing.
	 */
	public static final MessageDefinition DB_CONSTRAINT_NAME_MISSING = new MessageDefinition(
			DB_CONSTRAINT_NAME_MISSING_CODE, "data");

	/**
	 * Definition for: Constraint name too long.
	 */
	public static final String DB_CONSTRAINT_NAME_TOO_LONG_CODE = "{core.validation.db_constraint_name_too_long}";

	/**
	 * Definition for: Constraint name too long.
	 */
	public static final MessageDefinition DB_CONSTRAINT_NAME_TOO_LONG = new MessageDefinition(
			DB_CONSTRAINT_NAME_TOO_LONG_CODE, "constraintName",
			"maxLength");

	/**
	 * Definition for: The name of this constraint has already been used
	 */
	public static final String DB_CONSTRAINT_NAME_DUPLICATE_CODE = "{core.validation.db_constraint_name_duplicate}";

	/**
	 * Definition for: The name of this constraint has already been used
	 */
	public static final MessageDefinition DB_CONSTRAINT_NAME_DUPLICATE = new MessageDefinition(
			DB_CONSTRAINT_NAME_DUPLICATE_CODE, "constraintName");
}

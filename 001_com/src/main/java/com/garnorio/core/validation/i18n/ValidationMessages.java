package com.garnorio.core.validation.i18n;

import com.garnorio.core.message.MessageDefinition;

/**
 * Fields declared in an interface are implicitly public, static and final, so every entry here is
 * a shared constant initialised once, when the interface is first loaded. The braces around each
 * key follow the Bean Validation message-template form, which resolves the key against a resource
 * bundle.
 */
public interface ValidationMessages

{

    // javax validation messages
    // ------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Constant for validation errors of Null annotation.
     */
    MessageDefinition VALIDATION_NULL = new MessageDefinition("{core.validation.null}");

    /**
     * Constant for validation errors of NotNull annotation.
     */
    String VALIDATION_NOTNULL_CODE = "{core.validation.not_null}";

    /**
     * Constant for validation errors of NotNull annotation.
     */
    MessageDefinition VALIDATION_NOTNULL = new MessageDefinition(VALIDATION_NOTNULL_CODE, "type", "fieldName", "invalidValue");

    /**
     * Constant for validation errors of AssertTrue annotation.
     */
    MessageDefinition VALIDATION_ASSERTTRUE = new MessageDefinition("{core.validation.assert_true}");

    /**
     * Constant for validation errors of AssertFalse annotation.
     */
    MessageDefinition VALIDATION_ASSERTFALSE = new MessageDefinition("{core.validation.assert_false}");

    /**
     * Constant for validation errors of Min annotation.
     */

    String VALIDATION_MIN_CODE = "{core.validation.min}";

    /**
     * The key is kept in its own String constant because annotation attributes such as message
     * accept only compile-time constants. A MessageDefinition field cannot be used there, so
     * constraint annotations refer to the _CODE string and the same key feeds this definition.
     */
    MessageDefinition VALIDATION_MIN = new MessageDefinition(VALIDATION_MIN_CODE, "type", "fieldName", "invalidValue", "value");

    /**
     * Constant for validation errors of Max annotation.
     */

    String VALIDATION_MAX_CODE = "{core.validation.max}";

    /**
     * Declares the same parameter names as VALIDATION_MIN, so a bundle text written for one bound
     * can reuse the same placeholders for the other.
     */
    MessageDefinition VALIDATION_MAX = new MessageDefinition(VALIDATION_MAX_CODE, "type", "fieldName", "invalidValue", "value");

    /**
     * Constant for validation errors of Size annotation.
     */
    String VALIDATION_SIZE_CODE = "{core.validation.size}";

    /**
     * Unlike Min and Max, this declares both min and max, because a size constraint carries two
     * bounds.
     */
    MessageDefinition VALIDATION_SIZE = new MessageDefinition(VALIDATION_SIZE_CODE, "type", "fieldName", "invalidValue", "min", "max");

    /**
     * Constant for validation errors of Digits annotation.
     */
    MessageDefinition VALIDATION_DIGITS = new MessageDefinition("{core.validation.digits}", "digits");

    /**
     * Constant for validation errors of Past annotation.
     */
    MessageDefinition VALIDATION_PAST = new MessageDefinition("{core.validation.past}");

    /**
     * Constant for validation errors of Future annotation.
     */
    MessageDefinition VALIDATION_FUTURE = new MessageDefinition("{core.validation.future}");

    /**
     * Constant for validation errors of Pattern annotation.
     */
    String VALIDATION_PATTERN_CODE = "{core.validation.pattern}";

    /**
     * The regexp parameter sits alongside the type, fieldName and invalidValue trio used by most
     * field-level definitions in this interface.
     */
    MessageDefinition VALIDATION_PATTERN = new MessageDefinition(VALIDATION_PATTERN_CODE, "type", "fieldName", "invalidValue", "regexp");

    /**
     * Constant for validation errors of DecimalMax annotation.
     */
    MessageDefinition VALIDATION_DECIMALMAX = new MessageDefinition("{core.validation.decimal_max}", "value");

    /**
     * Constant for validation errors of DecimalMin annotation.
     */
    MessageDefinition VALIDATION_DECIMALMIN = new MessageDefinition("{core.validation.decimal_min}", "value");

    // hibernate validation messages
    // ------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Constant for validation errors of NotEmpty annotation.
     */
    String VALIDATION_NOTEMPTY_CODE = "{core.validation.not_empty}";

    /**
     * This is built from the key alone and declares no parameters, unlike the _CODE entries around
     * it. Any placeholder added to its bundle text therefore has no declared name here to match.
     */
    MessageDefinition VALIDATION_NOTEMPTY = new MessageDefinition(VALIDATION_NOTEMPTY_CODE);

    /**
     * Constant for validation errors of CreditCardNumber annotation.
     */
    MessageDefinition VALIDATION_CREDITCARDNUMBER = new MessageDefinition("{core.validation.credit_card_number}");

    /**
     * Constant for validation errors of Email annotation.
     */
    String VALIDATION_EMAIL_CODE = "{core.validation.email}";

    /**
     * Uses the same type, fieldName and invalidValue trio as NotNull, so the bundle texts for
     * these keys can share wording.
     */
    MessageDefinition VALIDATION_EMAIL = new MessageDefinition(VALIDATION_EMAIL_CODE, "type", "fieldName", "invalidValue");

    /**
     * Constant for validation errors of Length annotation.
     */
    MessageDefinition VALIDATION_LENGTH = new MessageDefinition("{core.validation.length}", "min", "max");

    /**
     * Constant for validation errors of NotBlank annotation.
     */
    String VALIDATION_NOTBLANK_CODE = "{core.validation.not_blank}";

    /**
     * Like NotEmpty, this declares no parameters even though it has a separate _CODE constant for
     * annotation use.
     */
    MessageDefinition VALIDATION_NOTBLANK = new MessageDefinition(VALIDATION_NOTBLANK_CODE);

    /**
     * Constant for validation errors of SafeHtml annotation.
     */
    MessageDefinition VALIDATION_SAFEHTML = new MessageDefinition("{core.validation.safe_html}");

    /**
     * Constant for validation errors of ScriptAssert annotation.
     */
    MessageDefinition VALIDATION_SCRIPTASSERT = new MessageDefinition("{core.validation.script_assert}", "script");

    /**
     * Constant for validation errors of URL annotation.
     */
    MessageDefinition VALIDATION_URL = new MessageDefinition("{core.validation.url}");

    /**
     * Constant for validation errors of {@code @NoNullElements} conjoined annotation. This is information for the binding id (field or Java name) and the error code of the failing element.
     */
    String VALIDATION_NONULLELEMENT_CODE = "{core.validation.no_null_element}";

    /**
     * This and the following conjoined-annotation entries all use the same three parameter names.
     * A shared handler can fill them without knowing which annotation failed.
     */
    MessageDefinition VALIDATION_NONULLELEMENT = new MessageDefinition(VALIDATION_NONULLELEMENT_CODE, "type", "fieldName", "invalidValue");

    /**
     * Constant for validation errors of {@code @NotNullOrBlank} conjoined annotation. This is information for the binding id (field or Java name) and the error code of the failing element.
     */
    String VALIDATION_NOTNULLORBLANK_CODE = "{core.validation.not_null_or_blank}";

    MessageDefinition VALIDATION_NOTNULLORBLANK = new MessageDefinition(VALIDATION_NOTNULLORBLANK_CODE, "type", "fieldName", "invalidValue");

    /**
     * Constant for validation errors of {@code @StartsWith} conjoined annotation. This is information for the binding id (field or Java name) and the error code of the failing element.
     */
    String VALIDATION_STARTSWITH_CODE = "{core.validation.starts_with}";

    MessageDefinition VALIDATION_STARTSWITH = new MessageDefinition(VALIDATION_STARTSWITH_CODE, "type", "fieldName", "invalidValue");

    /**
     * Constant for validation errors of {@code @NotStartsWith} conjoined annotation. This is information for the binding id (field or Java name) and the error code of the failing element.
     */
    String VALIDATION_NOTSTARTSWITH_CODE = "{core.validation.not_starts_with}";

    MessageDefinition VALIDATION_NOTSTARTSWITH = new MessageDefinition(VALIDATION_NOTSTARTSWITH_CODE, "type", "fieldName", "invalidValue");

    /**
     * Constant for validation errors of {@code @EndsWith} conjoined annotation. This is information for the binding id (field or Java name) and the error code of the failing element.
     */
    String VALIDATION_ENDSWITH_CODE = "{core.validation.ends_with}";

    MessageDefinition VALIDATION_ENDSWITH = new MessageDefinition(VALIDATION_ENDSWITH_CODE, "type", "fieldName", "invalidValue");

    /**
     * Constant for validation errors of {@code @NotEndsWith} conjoined annotation. This is information for the binding id (field or Java name) and the error code of the failing element.
     */
    String VALIDATION_NOTENDSWITH_CODE = "{core.validation.not_ends_with}";

    MessageDefinition VALIDATION_NOTENDSWITH = new MessageDefinition(VALIDATION_NOTENDSWITH_CODE, "type", "fieldName", "invalidValue");

    /**
     * Constant for validation errors of a value that must be one of a given list.
     */
    String VALIDATION_LIST_CODE = "{core.validation.base.list}";

    /**
     * The single list parameter carries the allowed values for the message text.
     */
    MessageDefinition VALIDATION_LIST = new MessageDefinition(VALIDATION_LIST_CODE, "list");

    // custom validation messages
    // ------------------------------------------------------------------------------------------------------------------------------------------------

    String VALIDATION_OBJECT_EXISTS_CODE = "{core.validation.object_exists}";

    MessageDefinition VALIDATION_OBJECT_EXISTS = new MessageDefinition(VALIDATION_OBJECT_EXISTS_CODE, "type", "fieldName", "invalidValue");

    String VALIDATION_PARAMETER_ILLEGAL_CODE = "{core.validation.request_paremeter_illegal}";

    /**
     * The constant name ends in _EXISTS but it is paired with VALIDATION_PARAMETER_ILLEGAL_CODE.
     * Search for it by this exact name.
     */
    MessageDefinition VALIDATION_PARAMETER_ILLEGAL_EXISTS = new MessageDefinition(VALIDATION_PARAMETER_ILLEGAL_CODE, "type", "fieldName", "invalidValue");

    String VALIDATION_OBJECT_NOT_FOUND_CODE = "{core.validation.object_not_found}";

    /**
     * Takes one free-form info parameter instead of the field trio, so callers supply their own
     * description of what was not found.
     */
    MessageDefinition VALIDATION_OBJECT_NOT_FOUND = new MessageDefinition(VALIDATION_OBJECT_NOT_FOUND_CODE, "info");

    String VALIDATION_ENTITY_EXISTS_CODE = "{core.validation.entity_exists}";

    /**
     * The parameter order here is type, fieldName, entityType, invalidValue. That differs from
     * VALIDATION_ENTITY_TYPE_IN, which puts entityType last, so the two must not be assumed
     * interchangeable.
     */
    MessageDefinition VALIDATION_ENTITY_EXISTS = new MessageDefinition(VALIDATION_ENTITY_EXISTS_CODE, "type", "fieldName", "entityType", "invalidValue");

    String VALIDATION_ENTITIES_EXIST_CODE = "{core.validation.entities.exist}";

    /**
     * Declares only type, so the message cannot name a particular field or value.
     */
    MessageDefinition VALIDATION_ENTITIES_EXIST = new MessageDefinition(VALIDATION_ENTITIES_EXIST_CODE, "type");

    String VALIDATION_OBJECT_DOES_NOT_EXIST_CODE = "{core.validation.object_does_not_exist}";

    MessageDefinition VALIDATION_OBJECT_DOES_NOT_EXIST = new MessageDefinition(VALIDATION_OBJECT_DOES_NOT_EXIST_CODE, "type", "fieldName", "invalidValue");

    String VALIDATION_OBJECT_PREEXISTS_CODE = "{core.validation.object_preexists}";

    /**
     * Shares its constraint and detail parameters with VALIDATION_DATA_INTEGRITY_VIOLATION. Code
     * that fills one can fill the other in the same way.
     */
    MessageDefinition VALIDATION_OBJECT_PREEXISTS = new MessageDefinition(VALIDATION_OBJECT_PREEXISTS_CODE, "constraint", "detail");

    String VALIDATION_DATA_INTEGRITY_VIOLATION_CODE = "{core.validation.data_integrity}";

    MessageDefinition VALIDATION_DATA_INTEGRITY_VIOLATION = new MessageDefinition(VALIDATION_DATA_INTEGRITY_VIOLATION_CODE, "constraint", "detail");

    String VALIDATION_ENTITY_TYPE_IN_CODE = "{core.validation.entity_type_in}";

    /**
     * entityType comes after invalidValue here. See VALIDATION_ENTITY_EXISTS for the other order.
     */
    MessageDefinition VALIDATION_ENTITY_TYPE_IN = new MessageDefinition(VALIDATION_ENTITY_TYPE_IN_CODE, "type", "fieldName", "invalidValue", "entityType");

    String VALIDATION_ENTITY_ID_NULL_CODE = "{core.validation.entity_id_null}";

    /**
     * Declares no invalidValue, matching the case where there is no id value to report.
     */
    MessageDefinition VALIDATION_ENTITY_ID_NULL = new MessageDefinition(VALIDATION_ENTITY_ID_NULL_CODE, "type", "fieldName");

    // database constraint validation messages
    // ------------------------------------------------------------------------------------------------------------------------------------------------

    String DB_CONSTRAINT_NAME_MISSING_CODE = "{core.validation.db_constraint_name_missing}";

    /**
     * The single data parameter is separate from the constraintName parameter used by the
     * neighbouring constraint-name definitions.
     */
    MessageDefinition DB_CONSTRAINT_NAME_MISSING = new MessageDefinition(DB_CONSTRAINT_NAME_MISSING_CODE, "data");

    String DB_CONSTRAINT_NAME_TOO_LONG_CODE = "{core.validation.db_constraint_name_too_long}";

    /**
     * maxLength is passed alongside the offending name, so the message can state the limit that
     * was exceeded.
     */
    MessageDefinition DB_CONSTRAINT_NAME_TOO_LONG = new MessageDefinition(DB_CONSTRAINT_NAME_TOO_LONG_CODE, "constraintName", "maxLength");

    /**
     * The matching MessageDefinition, DB_CONSTRAINT_NAME_DUPLICATE, is declared further down,
     * after REQUEST_PARAMETER_NOT_SUPPORTED.
     */
    String DB_CONSTRAINT_NAME_DUPLICATE_CODE = "{core.validation.db_constraint_name_duplicate}";

    // validation resource exceptions
    // ------------------------------------------------------------------------------------------------------------------------------------------------

    String REQUEST_PARAMETER_INVALID_CODE = "{core.validation.request_parameter_invalid_format}";

    String REQUEST_PARAMETER_NOT_SUPPORTED_CODE = "{core.validation.parameter_not_supported}";

    MessageDefinition REQUEST_PARAMETER_NOT_SUPPORTED = new MessageDefinition(REQUEST_PARAMETER_NOT_SUPPORTED_CODE, "accessTokenValidity", "min", "max");

    /**
     * Pairs with DB_CONSTRAINT_NAME_DUPLICATE_CODE, which is declared in the database-constraint
     * section above.
     */
    MessageDefinition DB_CONSTRAINT_NAME_DUPLICATE = new MessageDefinition(DB_CONSTRAINT_NAME_DUPLICATE_CODE, "constraintName");

    String USER_ID_NOT_PRESENT_IN_CONTEXT_CODE = "{core.validation.user_not_present_in_context}";

    MessageDefinition USER_ID_NOT_PRESENT_IN_CONTEXT = new MessageDefinition(USER_ID_NOT_PRESENT_IN_CONTEXT_CODE);

    String CURRENT_USER_NOT_FOUND_CODE = "{core.validation.user_not_found}";

    /**
     * The constant is named USER_NOT_FOUND while its key constant is CURRENT_USER_NOT_FOUND_CODE.
     * Both names must be searched when tracing usages.
     */
    MessageDefinition USER_NOT_FOUND = new MessageDefinition(CURRENT_USER_NOT_FOUND_CODE, "userId");

    String CURRENT_USER_NOT_MATCHED_CODE = "{core.validation.current_user_not_matched}";

    MessageDefinition CURRENT_USER_NOT_MATCHED = new MessageDefinition(CURRENT_USER_NOT_MATCHED_CODE);

    String MULTIPLE_ATTEMPT_TRY_REFRESH_CODE = "{core.validation.multiple.attempt.try.refresh}";

    MessageDefinition MULTIPLE_ATTEMPT_TRY_REFRESH = new MessageDefinition(MULTIPLE_ATTEMPT_TRY_REFRESH_CODE);

    String OPERATION_NOT_SUPPORTED_CODE = "{core.validation.operation.not.supported}";

    MessageDefinition OPERATION_NOT_SUPPORTED = new MessageDefinition(OPERATION_NOT_SUPPORTED_CODE, "info");

    String REFERENCED_OBJECT_NOT_FOUND_CODE = "{core.validation.bad_request}";

    /**
     * The constant name and the key differ in wording. Lookups go by the key string, not by the
     * constant name.
     */
    MessageDefinition REFERENCED_OBJECT_NOT_FOUND = new MessageDefinition(REFERENCED_OBJECT_NOT_FOUND_CODE, "info");

    // Custom Field Validation
    // ------------------------------------------------------------------------------------------------------------------------------------------------

    String CUSTOM_FIELD_LABELS_COLLISION_CODE = "{core.validation.custom_field.labels_collision}";

    /**
     * duplicateLabel carries the label that collided, so the message can point at the offending
     * entry.
     */
    MessageDefinition CUSTOM_FIELD_LABELS_COLLISION = new MessageDefinition(CUSTOM_FIELD_LABELS_COLLISION_CODE, "duplicateLabel");

    String CUSTOM_FIELD_TOO_MANY_VALUES_CODE = "{core.validation.custom_field.too_many_values}";

    /**
     * Takes both the field type and the label, so the message can name the field and the kind of
     * value it holds.
     */
    MessageDefinition CUSTOM_FIELD_TOO_MANY_VALUES = new MessageDefinition(CUSTOM_FIELD_TOO_MANY_VALUES_CODE, "customFieldType", "customFieldLabel");

    String CUSTOM_FIELD_BOOLEAN_CODE = "{core.validation.custom_field.boolean}";

    MessageDefinition CUSTOM_FIELD_BOOLEAN = new MessageDefinition(CUSTOM_FIELD_BOOLEAN_CODE, "customFieldLabel");

    String CUSTOM_FIELD_DATE_CODE = "{core.validation.custom_field.date}";

    MessageDefinition CUSTOM_FIELD_DATE = new MessageDefinition(CUSTOM_FIELD_DATE_CODE, "customFieldLabel");

    String CUSTOM_FIELD_INVALID_OPTION_CODE = "{core.validation.custom_field.options.invalid}";

    MessageDefinition CUSTOM_FIELD_INVALID_OPTION = new MessageDefinition(CUSTOM_FIELD_INVALID_OPTION_CODE, "customFieldLabel");

    String CUSTOM_FIELD_OPTION_POSITIONS_COLLISION_CODE = "{core.validation.custom_field.options.positions_collision}";

    MessageDefinition CUSTOM_FIELD_OPTION_POSITIONS_COLLISION = new MessageDefinition(CUSTOM_FIELD_OPTION_POSITIONS_COLLISION_CODE);

    String CUSTOM_FIELD_OPTION_LABELS_COLLISION_CODE = "{core.validation.custom_field.options.labels_collision}";

    MessageDefinition CUSTOM_FIELD_OPTION_LABELS_COLLISION = new MessageDefinition(CUSTOM_FIELD_OPTION_LABELS_COLLISION_CODE, "duplicateLabel");

    String CUSTOM_FIELD_OPTIONS_PREEXISTING_CODE = "{core.validation.custom_field.options.preexisting}";

    MessageDefinition CUSTOM_FIELD_OPTIONS_PREEXISTING = new MessageDefinition(CUSTOM_FIELD_OPTIONS_PREEXISTING_CODE);

    String CUSTOM_FIELD_OPTIONS_REQUIRED_CODE = "{core.validation.custom_field.options-required}";

    MessageDefinition CUSTOM_FIELD_OPTIONS_REQUIRED = new MessageDefinition(CUSTOM_FIELD_OPTIONS_REQUIRED_CODE);

    String CUSTOM_FIELD_OPTIONS_FORBIDDEN_CODE = "{core.validation.custom_field.options-forbidden}";

    MessageDefinition CUSTOM_FIELD_OPTIONS_FORBIDDEN = new MessageDefinition(CUSTOM_FIELD_OPTIONS_FORBIDDEN_CODE);

    String CUSTOM_FIELD_OPTIONS_UPDATE_NUMBER_CODE = "{core.validation.custom_field.update.options-number}";

    MessageDefinition CUSTOM_FIELD_OPTIONS_UPDATE_NUMBER = new MessageDefinition(CUSTOM_FIELD_OPTIONS_UPDATE_NUMBER_CODE);

    String CUSTOM_FIELD_VALUE_REQUIRED_CODE = "{core.validation.custom_field.value.required}";

    MessageDefinition CUSTOM_FIELD_VALUE_REQUIRED = new MessageDefinition(CUSTOM_FIELD_VALUE_REQUIRED_CODE, "customFieldLabel");

    // Assign Role
    // ------------------------------------------------------------------------------------------------------------------------------------------------

    String ROLE_NO_PROJECT_CODE = "{core.validation.role.assign-no-project}";

    MessageDefinition ROLE_NO_PROJECT = new MessageDefinition(ROLE_NO_PROJECT_CODE);

    String SEARCH_EXCEEDED_PREFETCH_CODE = "{core.validation.search.exceeded-pre-fetch}";

    /**
     * Both the actual count and the threshold are passed, so the message can show how far the
     * search went over the pre-fetch limit.
     */
    MessageDefinition SEARCH_EXCEEDED_PREFETCH = new MessageDefinition(SEARCH_EXCEEDED_PREFETCH_CODE, "numResults", "preFetchThreshold");

    // Credential messages
    String PASSWORD_TOO_SHORT_CODE = "{core.validation.password-too-short}";

    MessageDefinition PASSWORD_TOO_SHORT = new MessageDefinition(PASSWORD_TOO_SHORT_CODE, "minimumLength");

    String PASSWORD_TOO_LONG_CODE = "{core.validation.password-too-long}";

    MessageDefinition PASSWORD_TOO_LONG = new MessageDefinition(PASSWORD_TOO_LONG_CODE, "maximumLength");

    String PASSWORD_SIMPLE_CODE = "{core.validation.password-simple}";

    MessageDefinition PASSWORD_SIMPLE = new MessageDefinition(PASSWORD_SIMPLE_CODE, "complexity");

    String PASSWORD_WEAK_CODE = "{core.validation.password-weak}";

    MessageDefinition PASSWORD_WEAK = new MessageDefinition(PASSWORD_WEAK_CODE);

    String MINIMUM_PASSWORD_SIZE_CODE = "{core.validation.minimum-password-size}";

    /**
     * This and the two following definitions share the value, min and max parameters. A single
     * range check can report against any of the three keys.
     */
    MessageDefinition MINIMUM_PASSWORD_SIZE = new MessageDefinition(MINIMUM_PASSWORD_SIZE_CODE, "value", "min", "max");

    String MAXIMUM_PASSWORD_SIZE_CODE = "{core.validation.maximum-password-size}";

    MessageDefinition MAXIMUM_PASSWORD_SIZE = new MessageDefinition(MAXIMUM_PASSWORD_SIZE_CODE, "value", "min", "max");

    String PASSWORD_COMPLEXITY_SIZE_CODE = "{core.validation.password-complexity-size}";

    MessageDefinition PASSWORD_COMPLEXITY_SIZE = new MessageDefinition(PASSWORD_COMPLEXITY_SIZE_CODE, "value", "min", "max");

    String MAX_FILE_SIZE_NUMBER_ONLY_CODE = "{core.validation.max.file.size.number.only}";

    MessageDefinition MAX_FILE_SIZE_NUMBER_ONLY = new MessageDefinition(MAX_FILE_SIZE_NUMBER_ONLY_CODE);

    String MAX_FILE_SIZE_NUMBER_LIMIT_CODE = "{core.validation.max.file.size.number.limit}";

    MessageDefinition MAX_FILE_SIZE_NUMBER_LIMIT = new MessageDefinition(MAX_FILE_SIZE_NUMBER_LIMIT_CODE);

    String INVALID_URI_CODE = "{core.validation.invalid.uri}";

    MessageDefinition INVALID_URI = new MessageDefinition(INVALID_URI_CODE, "uri");

    /**
     * Only maxDepth is declared, so the message states the upper limit but not the value that was
     * given.
     */
    String CUSTOM_SCAN_SIG_DEPTH_OUT_OF_RANGE_CODE = "{core.validation.custom_scan_sig_depth_out_of_range}";

    MessageDefinition CUSTOM_SCAN_SIG_DEPTH_OUT_OF_RANGE = new MessageDefinition(CUSTOM_SCAN_SIG_DEPTH_OUT_OF_RANGE_CODE, "maxDepth");

    String START_BEFORE_END_CODE = "{core.validation.start.before.end}";

    MessageDefinition START_BEFORE_END = new MessageDefinition(START_BEFORE_END_CODE);

    String END_AFTER_CURRENT_CODE = "{core.validation.end.after.current}";

    MessageDefinition END_AFTER_CURRENT = new MessageDefinition(END_AFTER_CURRENT_CODE);

    /**
     * Like the other date and announcement entries above, this takes no parameters, so its bundle
     * text must be complete on its own.
     */
    String ANNOUNCEMENT_TEXT_REQUIRED_CODE = "{core.validation.announcement.text.required}";

    MessageDefinition ANNOUNCEMENT_TEXT_REQUIRED = new MessageDefinition(ANNOUNCEMENT_TEXT_REQUIRED_CODE);

}

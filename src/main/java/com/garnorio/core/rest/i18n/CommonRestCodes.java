package com.garnorio.core.rest.i18n;

import com.garnorio.core.message.MessageDefinition;

import org.springframework.http.HttpStatus;

/**
 * Common i18n Rest codes.
 *
 */
public interface CommonRestCodes {

    /**
     * This exception is thrown when authentication of a user fails - either their account does not exist or their password does not match
     * (these two scenarios must be indistinguishable for security reasons).
     */
    public final static String SERVICE_UNAUTHENTICATED_CODE = "{core.rest.unauthenticated}";

    /**
     * This exception is thrown when the user must pay to create an account.
     */
    public final static String PAYMENT_REQUIRED_CODE = "{core.rest.payment.required}";

    /**
     * This exception is thrown when the user must pay to register an account.
     */
    public final static String REGISTRATION_PAYMENT_REQUIRED_CODE = "{core.rest.registration.payment.required}";

    /**
     * This exception is thrown when authentication of a user succeeds, but their role does not permit them to undertake the requested action.
     */
    public final static String SERVICE_UNAUTHORIZED_CODE = "{core.rest.unauthorized}";

    /**
     * This exception is thrown when content is requested, and that content does not exist in the target system.
     */
    public final static String NO_DATA_FOUND_CODE = "{core.rest.no_data_found}";

    /**
     * This exception is thrown when unmodified content is cached from a previous request.
     */
    public final static String NOT_MODIFIED_CODE = "{core.rest.not_modified}";

    /**
     * This exception is thrown when path parameter given does not match the expected type (e.g. when a Long id is expected and a String id is provided).
     */
    public final static String TYPE_MISMATCH_CODE = "{core.rest.type_mismatch}";

    /**
     * This exception is thrown when a request to create new content fails, because the content is invalid or incomplete.
     */
    public final static String VALIDATION_FAILED_CODE = "{core.rest.validation_failed}";

    /**
     * To be used when no known exception can be easily mapped to the code. This exception is generally to be avoided, and a more specific code should
     * be derived whenever possible.
     */
    public final static String GENERIC_EXCEPTION_CODE = "{core.rest.generic_exception}";

    /**
     * Code for an internal server error.
     */
    public final static String INTERNAL_SERVER_ERROR_CODE = "{core.rest.internal_server_error}";

    /**
     * This exception is thrown when no request mapping is found for the specified request URI.
     */
    public final static String NO_REQUEST_MAPPING_FOUND_CODE = "{core.rest.no_request_mapping_found}";

    /**
     * This exception is thrown when a required query parameter is missing from the request.
     */
    public final static String MISSING_REQUEST_PARAMETER_CODE = "{core.rest.missing_request_parameter}";

    /**
     * To be used for unknown browser requests. While these requests should be forwarded to this error code by a web error controller,
     * it is possible they will be triggered by this rest exception handler.
     */
    public final static String DEFAULT_404_NOT_FOUND_WITH_URI_CODE = "{core.default.404.not_found_with_uri}";

    /**
     * To be used for unknown browser requests. This code should not be forwarded to a web error controller.
     */
    public final static String DEFAULT_404_NOT_FOUND_WITHOUT_URI_CODE = "{core.default.404.not_found}";

    /**
     * To be used when the id given in the request URI does not match the id given in the request body.
     */
    public final static String ID_MISMATCH_CODE = "{core.rest.id_mismatch}";

    /**
     * To be used when a field value does not have the expected format.
     *
     */
    public final static String INVALID_FORMAT_CODE = "{core.rest.invalid_format}";

    /**
     * Its definition declares no arguments, so the converter's own message is not substituted into
     * the text.
     */
    public final static String MESSAGE_CONVERSION_ERROR_CODE = "{core.rest.message_conversion}";

    // **********************************************************
    // Predefined Codes
    // **********************************************************
    public final static RestCode SERVICE_UNAUTHENTICATED = new RestCode(
            HttpStatus.UNAUTHORIZED,
            new MessageDefinition(SERVICE_UNAUTHENTICATED_CODE));

    /**
     * This and REGISTRATION_PAYMENT_REQUIRED share status 402 and differ only in message key, so
     * callers must pick the one that matches the flow.
     */
    public final static RestCode PAYMENT_REQUIRED = new RestCode(
            HttpStatus.PAYMENT_REQUIRED,
            new MessageDefinition(PAYMENT_REQUIRED_CODE, "errorMessage"));

    public final static RestCode REGISTRATION_PAYMENT_REQUIRED = new RestCode(
            HttpStatus.PAYMENT_REQUIRED,
            new MessageDefinition(REGISTRATION_PAYMENT_REQUIRED_CODE, "errorMessage"));

    /**
     * A failed permission check maps to 403, which keeps it distinct from the 401 used for failed
     * authentication above.
     */
    public final static RestCode SERVICE_UNAUTHORIZED = new RestCode(
            HttpStatus.FORBIDDEN,
            new MessageDefinition(SERVICE_UNAUTHORIZED_CODE));

    public final static RestCode NO_DATA_FOUND = new RestCode(
            HttpStatus.NOT_FOUND,
            new MessageDefinition(NO_DATA_FOUND_CODE));

    /**
     * A 304 carries no body in HTTP, so this message text is unlikely to reach the client even
     * though a definition is supplied.
     */
    public final static RestCode NOT_MODIFIED = new RestCode(
            HttpStatus.NOT_MODIFIED,
            new MessageDefinition(NOT_MODIFIED_CODE));

    /**
     * A path parameter of the wrong type is answered with 404 rather than 400, so it looks to the
     * client like a missing resource.
     */
    public final static RestCode TYPE_MISMATCH = new RestCode(
            HttpStatus.NOT_FOUND,
            new MessageDefinition(TYPE_MISMATCH_CODE, "errorMessage"));

    /**
     * Validation failures use 412, not 400; clients that branch on status must expect 412 for
     * invalid input.
     */
    public final static RestCode VALIDATION_FAILED = new RestCode(
            HttpStatus.PRECONDITION_FAILED,
            new MessageDefinition(VALIDATION_FAILED_CODE, "reason"));

    /**
     * Kept for existing callers only; new code should choose a specific code, as the constant's
     * own comment asks.
     */
    @Deprecated
    public final static RestCode GENERIC_EXCEPTION = new RestCode(
            HttpStatus.BAD_REQUEST,
            new MessageDefinition(GENERIC_EXCEPTION_CODE, "errorMessage"));

    public final static RestCode INTERNAL_SERVER_ERROR = new RestCode(
            HttpStatus.INTERNAL_SERVER_ERROR,
            new MessageDefinition(INTERNAL_SERVER_ERROR_CODE, "errorMessage"));

    /**
     * The argument name "uri" must match the placeholder in the message bundle, or the URI will
     * not appear in the text.
     */
    public final static RestCode NO_REQUEST_MAPPING_FOUND = new RestCode(
            HttpStatus.NOT_FOUND,
            new MessageDefinition(NO_REQUEST_MAPPING_FOUND_CODE, "uri"));

    /**
     * The arguments are positional: the parameter name comes first and its type second, and
     * callers must pass them in that order.
     */
    public final static RestCode MISSING_REQUEST_PARAMETER = new RestCode(
            HttpStatus.PRECONDITION_FAILED,
            new MessageDefinition(MISSING_REQUEST_PARAMETER_CODE, "paramName", "paramType"));

    /**
     * Shares the "uri" argument with NO_REQUEST_MAPPING_FOUND but resolves a different message key
     * meant for browser pages.
     */
    public final static RestCode DEFAULT_404_WITH_URI = new RestCode(
            HttpStatus.NOT_FOUND,
            new MessageDefinition(DEFAULT_404_NOT_FOUND_WITH_URI_CODE, "uri"));

    public final static RestCode DEFAULT_404_WITHOUT_URI = new RestCode(
            HttpStatus.NOT_FOUND,
            new MessageDefinition(DEFAULT_404_NOT_FOUND_WITHOUT_URI_CODE));

    /**
     * Takes three positional arguments in a fixed order: the request method, the id from the URI,
     * then the id from the body.
     */
    public final static RestCode ID_MISMATCH = new RestCode(
            HttpStatus.NOT_FOUND,
            new MessageDefinition(ID_MISMATCH_CODE, "requestMethod", "idUri", "idBody"));

    /**
     * Takes the field, then the expected class, then the value actually received, in that order.
     */
    public final static RestCode INVALID_FORMAT = new RestCode(
            HttpStatus.PRECONDITION_FAILED,
            new MessageDefinition(INVALID_FORMAT_CODE, "field", "expectedClass", "receivedValue"));

    public final static RestCode MESSAGE_CONVERSION = new RestCode(
            HttpStatus.PRECONDITION_FAILED,
            new MessageDefinition(MESSAGE_CONVERSION_ERROR_CODE));

}

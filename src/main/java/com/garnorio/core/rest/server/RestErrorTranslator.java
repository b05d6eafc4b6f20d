/*
 * Maps an exception thrown while serving a REST request to a ResponseEntity that carries
 * RestErrorData and an HTTP status. translateError unwraps an EventHandlerException by one level.
 * It then tries the handlers in a fixed order and returns the first non-null result: exceptions
 * that already carry REST data, then security and licensing failures, then request validation
 * failures, then server and coded application exceptions, and finally a generic error. Many
 * responses take their text from the message lookup through a RestCode. All of them pass through
 * the error overloads, which set the JSON content type.
 */
package com.garnorio.core.rest.server;

import com.garnorio.core.debug.log.DebugLogger;
import com.garnorio.core.debug.log.DebugLoggerRegistry;
import com.garnorio.core.event.EventHandlerException;
import com.garnorio.core.exception.AuthorizationException;
import com.garnorio.core.exception.BlackDuckServerException;
import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.message.IMessageLookup;
import com.garnorio.core.message.MessageValue;
import com.garnorio.core.rest.exception.RestErrorData;
import com.garnorio.core.rest.exception.RestException;
import com.garnorio.core.rest.i18n.CommonRestCodes;
import com.garnorio.core.rest.i18n.RestCode;
import com.garnorio.core.security.registration.api.AttributeException;
import com.garnorio.core.security.registration.api.FeatureException;
import com.garnorio.core.security.registration.api.RegistrationException;
import com.garnorio.core.validation.ValidationException;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.google.common.collect.Sets;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.MissingServletRequestParameterException;

public class RestErrorTranslator {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Exceptions named here are logged as one warning line with no stack trace and are not passed
	 * to the debug logger. Matching is by exact class name, so subclasses do not match and these
	 * classes need not be on the classpath.
	 */
	private static final Set<String> WARNING_CLASS_NAME_SET = Sets
			.newHashSet(
					"org.apache.catalina.connector.ClientAbortException",
					"org.mortbay.jetty.EofException"
					);

	/**
	 * Status used for coded application exceptions, which carry no status of their own.
	 */
	private final HttpStatus defaultClientErrorStatus = HttpStatus.BAD_REQUEST;

	/**
	 * Receives the full exception for every error-level log. It is created here whether or not a
	 * registry is given, and it is registered under a fixed name only when the registry is
	 * non-null.
	 */
	private final DebugLogger serverExceptionLogger;

	private final IMessageLookup msgLookup;

	public RestErrorTranslator(DebugLoggerRegistry debugLoggerRegistry, IMessageLookup msgLookup) {
		this.serverExceptionLogger = DebugLogger.createExceptionLogger();
		this.msgLookup = msgLookup;
		if (null != debugLoggerRegistry) {
			debugLoggerRegistry.register("rest-server-error", this.serverExceptionLogger);
		}
	}

	/**
	 * Never returns null, because the last step always builds a generic response. The first
	 * matching handler wins, so a RestException whose cause chain contains an
	 * AccessDeniedException is still answered with its own status and data.
	 */
	public ResponseEntity<RestErrorData> translateError(Exception orig) {
		Exception e = orig;
		// Only one level is unwrapped. A cause that is an Error or another non-Exception Throwable
		// is logged and answered generically at once. With no cause, the wrapper itself goes
		// through the normal chain.
		if (e instanceof EventHandlerException) {
			Throwable nested = e.getCause();
			if (nested instanceof Exception) {
				e = (Exception) nested;
			} else if (null != nested) {
				logException(nested);
				return handleAllOthers(nested);
			}
		}
		ResponseEntity<RestErrorData> error = handleRestException(e);
		if (null != error) {
			return error;
		}
		error = handleSecurity(e);
		if (null != error) {
			return error;
		}
		error = handleValidation(e);
		if (null != error) {
			return error;
		}
		// Logging sits after the client-side categories, so REST, security and validation failures
		// are answered without a log entry, while everything from here on is logged.
		logException(e);
		error = handleBlackDuckServerExceptions(e);
		if (null != error) {
			return error;
		}
		error = handleGarnoRioExceptions(e);
		if (null != error) {
			return error;
		}
		return handleAllOthers(e);
	}

	private void logException(Throwable cause) {
		Class<?> causeClass = cause.getClass();
		String className = causeClass.getName();
		if (WARNING_CLASS_NAME_SET.contains(className)) {
			logger.warn("Server warning [{}]: {}", className, cause.getMessage());
		} else {
			// The throwable is the argument after the one filling the placeholder, so SLF4J logs
			// its stack trace.
			logger.error("Server error [{}]", className, cause);
			this.serverExceptionLogger.logException(cause);
		}
	}

	private ResponseEntity<RestErrorData> handleRestException(Exception e) {
		if (e instanceof RestException) {
			RestException re = (RestException) e;
			return error(re.getHttpStatus(), re.getRestErrorData());
		}
		return null;
	}

	/**
	 * Recursively walks the cause chain, starting with e itself, and returns the first
	 * AccessDeniedException found. The null case and the self-cause check end the walk at the
	 * bottom of the chain. The four methods below follow the same pattern for other types.
	 */
	private AccessDeniedException getAccessDeniedCause(Throwable e) {
		if (null == e) {
			return null;
		}
		if (e instanceof AccessDeniedException) {
			return (AccessDeniedException) e;
		}
		if (e.getCause() != e) {
			return getAccessDeniedCause(e.getCause());
		}
		return null;
	}

	private AttributeException getAttributeExceptionCause(Throwable e) {
		if (null == e) {
			return null;
		}
		if (e instanceof AttributeException) {
			return (AttributeException) e;
		}
		if (e.getCause() != e) {
			return getAttributeExceptionCause(e.getCause());
		}
		return null;

	}

	private FeatureException getFeatureExceptionCause(Throwable e) {
		if (null == e) {
			return null;
		}
		if (e instanceof FeatureException) {
			return (FeatureException) e;
		}
		if (e.getCause() != e) {
			return getFeatureExceptionCause(e.getCause());
		}
		return null;

	}

	private RegistrationException getRegistrationExceptionCause(Throwable e) {
		if (null == e) {
			return null;
		}
		if (e instanceof RegistrationException) {
			return (RegistrationException) e;
		}
		if (e.getCause() != e) {
			return getRegistrationExceptionCause(e.getCause());
		}
		return null;

	}

	private AuthenticationException getAuthenticationException(Throwable e) {
		if (null == e) {
			return null;
		}
		if (e instanceof AuthenticationException) {
			return (AuthenticationException) e;
		}
		if (e.getCause() != e) {
			return getAuthenticationException(e.getCause());
		}
		return null;
	}

	/**
	 * Licensing checks come first and search the whole cause chain, attribute before feature
	 * before registration. AuthorizationException is matched only on the exception itself. Returns
	 * null when nothing security-related is found, so the caller moves on.
	 */
	private ResponseEntity<RestErrorData> handleSecurity(Exception e) {
		AttributeException attributeException = getAttributeExceptionCause(e);
		if (null != attributeException) {
			return lookupError(CommonRestCodes.PAYMENT_REQUIRED, attributeException.getMessage());
		} else {
			FeatureException featureException = getFeatureExceptionCause(e);
			if (null != featureException) {
				return lookupError(CommonRestCodes.PAYMENT_REQUIRED, featureException.getMessage());
			} else {
				RegistrationException registrationException = getRegistrationExceptionCause(e);
				if (null != registrationException) {
					return lookupError(CommonRestCodes.REGISTRATION_PAYMENT_REQUIRED, registrationException.getMessage());
				}

			}
		}
		if (e instanceof AuthorizationException) {
			// A user with read permission is told access is unauthorized. One without it gets the
			// 404 code, the same answer as for a missing resource.
			if (((AuthorizationException) e).userHasReadPermission()) {
				return lookupError(CommonRestCodes.SERVICE_UNAUTHORIZED);
			}
			return lookupError(CommonRestCodes.DEFAULT_404_WITHOUT_URI);
		}

		AccessDeniedException accessDeniedException = getAccessDeniedCause(e);
		if (null != accessDeniedException) {
			return lookupError(CommonRestCodes.SERVICE_UNAUTHORIZED);
		}

		if (null != getAuthenticationException(e)) {
			return lookupError(CommonRestCodes.SERVICE_UNAUTHENTICATED);
		}
		return null;
	}

	/**
	 * Dispatches only on the exception's own type, not on its causes. Null means none of the four
	 * request problems applied.
	 */
	private ResponseEntity<RestErrorData> handleValidation(Exception e) {
		if (e instanceof MissingServletRequestParameterException) {
			return handleMissingRequestParameterException((MissingServletRequestParameterException) e);
		} else if (e instanceof TypeMismatchException) {
			return handleTypeMismatchException(e);
		} else if (e instanceof ValidationException) {
			return handleValidationException((ValidationException) e);
		} else if (e instanceof HttpMessageConversionException) {
			return handleHttpMessageConversionException(e);
		}
		return null;
	}

	private ResponseEntity<RestErrorData> handleMissingRequestParameterException(
			MissingServletRequestParameterException missingServletRequestParameterException) {
		// The message arguments are the parameter name followed by its declared type.
		return lookupError(CommonRestCodes.MISSING_REQUEST_PARAMETER, missingServletRequestParameterException.getParameterName(),
				missingServletRequestParameterException.getParameterType());
	}

	private ResponseEntity<RestErrorData> handleAllOthers(Throwable t) {
		// String.valueOf gives the class name and message as Throwable.toString formats them.
		return lookupError(CommonRestCodes.GENERIC_EXCEPTION, String.valueOf(t));
	}

	private ResponseEntity<RestErrorData> handleValidationException(ValidationException ve) {
		// A null code yields the validation-failed code with the exception message. The three
		// listed existence codes map to the 404 code. Any other code is answered with 412, using
		// data converted from the exception itself rather than from a lookup.
		if (ve.getErrorCode() == null) {
			return lookupError(CommonRestCodes.VALIDATION_FAILED, ve.getMessage());
		} else if (ve.getErrorCode().equals("{core.validation.entity_exists}")
				|| ve.getErrorCode().equals("{core.validation.object_exists}")
				|| ve.getErrorCode().equals("{core.validation.object_does_not_exist}")) { // 404 for conflict validations
			return lookupError(CommonRestCodes.DEFAULT_404_WITHOUT_URI);
		} else {
			return error(HttpStatus.PRECONDITION_FAILED, RestErrorDataUtil.convert(ve));
		}
	}

	private ResponseEntity<RestErrorData> handleTypeMismatchException(Exception e) {
		return lookupError(CommonRestCodes.TYPE_MISMATCH, e.getMessage());
	}

	private ResponseEntity<RestErrorData> handleBlackDuckServerExceptions(Exception e) {
		// Answers with the internal-server-error code and the exception message; this point is
		// reached only after the exception was logged.
		if (e instanceof BlackDuckServerException) {
			return lookupError(CommonRestCodes.INTERNAL_SERVER_ERROR, e.getMessage());
		}
		return null;
	}

	private ResponseEntity<RestErrorData> handleGarnoRioExceptions(Exception e) {
		if (e instanceof GarnoRioException) {
			GarnoRioException be = (GarnoRioException) e;
			// Without an error code the method returns null, and the exception falls through to
			// the generic response. With one, the exception's own MessageValue is preferred;
			// otherwise a MessageValue is built from the code and the message, and the answer is
			// 400.
			if (be.getErrorCode() != null) {
				MessageValue v = be.getMessageValue();
				if (v == null) {
					v = MessageValue.valueOf(be.getErrorCode(), be.getMessage());
				}
				RestErrorData result = RestErrorDataUtil.convert(v);
				return error(defaultClientErrorStatus, result);
			}
		}
		return null;
	}

	private ResponseEntity<RestErrorData> handleHttpMessageConversionException(Exception e) {
		// Only the direct cause is inspected. The message arguments are the JSON path reference,
		// the target type and the rejected value, in that order.
		if (e.getCause() instanceof InvalidFormatException) {
			InvalidFormatException exception = (InvalidFormatException) e.getCause();
			return lookupError(CommonRestCodes.INVALID_FORMAT, exception.getPathReference(), (Object) exception.getTargetType(),
					exception.getValue());
		} else {
			return lookupError(CommonRestCodes.MESSAGE_CONVERSION);
		}
	}

	/**
	 * Resolves the code's error code with the arguments into a MessageValue and answers with the
	 * status that the code defines.
	 */
	private ResponseEntity<RestErrorData> lookupError(RestCode code, Object... arguments) {
		MessageValue msgValue = msgLookup.lookup(code.getErrorCode(), arguments);
		return error(code, msgValue);
	}

	private ResponseEntity<RestErrorData> error(RestCode code, MessageValue msgValue) {
		return error(code.getHttpStatus(), msgValue);
	}

	private ResponseEntity<RestErrorData> error(HttpStatus httpStatus, MessageValue messageValue) {
		RestErrorData error = RestErrorDataUtil.convert(messageValue);
		return error(httpStatus, error);
	}

	/**
	 * Every response built here carries an application/json content type.
	 */
	private <T> ResponseEntity<T> error(HttpStatus httpStatus, T result) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		return new ResponseEntity<>(result, headers, httpStatus);
	}

}

/*
 * Static helpers that turn message values into the REST error payload and wrap that payload in
 * REST exceptions. Every conversion goes through buildArguments, which flattens message arguments
 * to strings. A validation exception also becomes a list of per-error entries nested in the
 * payload. The exception factories differ only in the exception type they return and in whether
 * they take a status and a cause.
 */
package com.garnorio.core.rest.server;

import com.garnorio.core.message.MessageValue;
import com.garnorio.core.rest.exception.Rest304Exception;
import com.garnorio.core.rest.exception.Rest404Exception;
import com.garnorio.core.rest.exception.RestError;
import com.garnorio.core.rest.exception.RestErrorData;
import com.garnorio.core.rest.exception.RestException;
import com.garnorio.core.validation.ValidationError;
import com.garnorio.core.validation.ValidationException;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;

public final class RestErrorDataUtil {

    private RestErrorDataUtil() {
    }

    public static RestErrorData convert(final MessageValue msgValue) {
        // A plain message produces a payload with a null error list rather than an empty one.
        return convert(msgValue, null);
    }

    private static RestErrorData convert(final MessageValue msgValue,
            final List<RestError> errors) {
        final Map<String, String> args = buildArguments(msgValue);
        final RestErrorData data = new RestErrorData(msgValue
                .getDefinition().getCode(), msgValue.getMessage(), args,
                errors);

        return data;
    }

    public static RestErrorData convert(final ValidationException e) {

        // A validation exception with null or no errors still produces an empty, non-null list.
        final List<RestError> errors = Lists.newArrayList();
        if (e.getValidationErrors() != null) {
            for (final ValidationError item : e.getValidationErrors()) {
                final RestError error = convertError(item.getMessageValue());
                errors.add(error);

            }
        }
        // The top-level code and message come from the exception's own message value; the nested
        // entries hold only the individual validation messages.
        final RestErrorData data = convert(e.getMessageValue(), errors);
        return data;
    }

    private static RestError convertError(final MessageValue msgValue) {
        final Map<String, String> args = buildArguments(msgValue);
        final RestError data = new RestError(msgValue.getDefinition()
                .getCode(), msgValue.getMessage(), args);

        return data;

    }

    private static Map<String, String> buildArguments(final MessageValue msgValue) {
        final ImmutableMap.Builder<String, String> arguments = new ImmutableMap.Builder<String, String>();

        // Null-valued arguments are dropped rather than rendered, so {field=name, value=null}
        // becomes {field=name}; other values go through String.valueOf, turning 42 into "42".
        if (msgValue.getArguments() != null) {
            for (final Map.Entry<String, ? extends Object> entry : msgValue
                    .getArguments().entrySet()) {
                final String key = entry.getKey();
                final Object value = entry.getValue();
                if (value != null) {
                    arguments.put(key, String.valueOf(value));
                }
            }
        }

        final Map<String, String> args = arguments.build();
        return args;
    }

    public static RestException createRestException(final Exception cause, final HttpStatus httpStatus, final MessageValue messageValue) {
        // The status is passed to the exception as given, while the message value becomes its
        // payload through convert.
        return new RestException(httpStatus, convert(messageValue), cause);
    }

    public static RestException createRestException(final HttpStatus httpStatus, final MessageValue messageValue) {
        return createRestException(null, httpStatus, messageValue);
    }

    public static Rest404Exception createRest404Exception(final MessageValue messageValue) {
        return createRest404Exception(messageValue, null);
    }

    /**
     * The 404 and 304 factories take no status argument, only the payload source and an optional
     * cause.
     */
    public static Rest404Exception createRest404Exception(final MessageValue messageValue, final Throwable cause) {
        return new Rest404Exception(convert(messageValue), cause);
    }

    public static Rest304Exception createRest304Exception(final MessageValue messageValue) {
        return createRest304Exception(messageValue, null);
    }

    public static Rest304Exception createRest304Exception(final MessageValue messageValue, final Throwable cause) {
        return new Rest304Exception(convert(messageValue), cause);
    }
}

/*
 * Exception pairing an HTTP status with error data whose code and message become the exception's
 * MessageValue. The static valueOf factories turn an HttpStatusCodeException from a REST client
 * call into this type by reading the response body as JSON error data.
 */
package com.garnorio.core.rest.exception;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.json.JsonUtil;
import com.garnorio.core.message.MessageValue;

import java.util.Collections;
import java.util.function.Supplier;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

public class RestException extends GarnoRioException {
    private static final long serialVersionUID = 1L;

    private final HttpStatus httpStatus;

    private final RestErrorData restErrorData;

    public RestException(HttpStatus httpStatus, RestErrorData restErrorData) {
        this(httpStatus, restErrorData, null);
    }

    public RestException(HttpStatus httpStatus, RestErrorData restErrorData, Throwable cause) {
        // restErrorData must be non-null, since its code and message are read here before the
        // fields are set.
        super(MessageValue.valueOf(restErrorData.getErrorCode(), restErrorData.getErrorMessage()), cause);

        this.httpStatus = httpStatus;
        this.restErrorData = restErrorData;
    }

    public static RestException valueOf(HttpStatusCodeException e) {
        HttpStatus status = e.getStatusCode();
        // When the body yields no error data, data with null code and message and an empty map is
        // used, so a RestException with the original status is always returned.
        RestErrorData error = JsonUtil.readValueGracefully(e.getResponseBodyAsString(), RestErrorData.class).orElse(new RestErrorData(null, null, Collections.emptyMap()));
        RestException result = new RestException(status, error, e);
        // Copying the stack trace makes the new exception point at the failed HTTP call rather
        // than at this factory.
        result.setStackTrace(e.getStackTrace());

        return result;
    }

    public static RestException valueOf(HttpStatusCodeException e, Supplier<RestException> defaultRestExceptionSupplier) {
        HttpStatus statusCode = e.getStatusCode();
        String responseBody = e.getResponseBodyAsString();

        return JsonUtil.readValueGracefully(responseBody, RestErrorData.class)
                .map(restErrorData -> {
                    RestException restException = new RestException(statusCode, restErrorData, e);
                    restException.setStackTrace(e.getStackTrace());
                    return restException;
                })
                .orElseGet(defaultRestExceptionSupplier);
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public RestErrorData getRestErrorData() {
        return restErrorData;
    }

    @Override
    public String toString() {
        return "RestException [httpStatus=" + httpStatus + ", getErrorCode()=" + getErrorCode() + ", getMessage()=" + getMessage() + "]";
    }

}

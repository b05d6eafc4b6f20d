/*
 * Turns an HTTP error response from a Spring REST client into a BlackDuckScanException that keeps
 * the status, the parsed error body and a headers object. The valueOf factories read the response
 * body as RestErrorData, build a MessageValue from its code and message, and copy the original
 * exception's stack trace.
 */
package com.garnorio.scan.tool.api.exception;

import com.garnorio.core.message.MessageValue;
import com.garnorio.core.json.JsonUtil;

import java.util.Collections;
import java.util.function.Supplier;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

public class ScanRestException extends BlackDuckScanException {
    private static final long serialVersionUID = 1L;
    private final HttpStatus httpStatus;
    private final RestErrorData restErrorData;
    private final HttpHeaders headers;

    public ScanRestException(HttpStatus httpStatus, RestErrorData restErrorData) {
        this(httpStatus, restErrorData, (Throwable) null);
    }

    public ScanRestException(HttpStatus httpStatus, RestErrorData restErrorData, Throwable cause) {
        super(MessageValue.valueOf(restErrorData.getErrorCode(), restErrorData.getErrorMessage()), cause);
        this.httpStatus = httpStatus;
        this.restErrorData = restErrorData;
        // Headers always start as a new empty HttpHeaders; no constructor fills them from the
        // response.
        this.headers = new HttpHeaders();
    }

    public static ScanRestException valueOf(HttpStatusCodeException e) {
        HttpStatus status = e.getStatusCode();
        // If the body does not parse as RestErrorData, a placeholder with null code and message
        // and an empty argument map is used, so a result is still returned.
        RestErrorData error = JsonUtil.readValueGracefully(e.getResponseBodyAsString(), RestErrorData.class).orElse(new RestErrorData(null, null, Collections.emptyMap()));
        ScanRestException result = new ScanRestException(status, error, e);
        // Copying the stack trace makes this exception point at the failing HTTP call rather than
        // at this factory.
        result.setStackTrace(e.getStackTrace());
        return result;
    }

    public static ScanRestException valueOf(HttpStatusCodeException e, Supplier<ScanRestException> defaultRestExceptionSupplier) {
        HttpStatus statusCode = e.getStatusCode();
        String responseBody = e.getResponseBodyAsString();
        // Here an unparsable body yields whatever the supplier returns instead of a placeholder;
        // the supplier is called only in that case.
        return JsonUtil.readValueGracefully(responseBody, RestErrorData.class).map(restErrorData -> {
            ScanRestException restException = new ScanRestException(statusCode, restErrorData, e);
            restException.setStackTrace(e.getStackTrace());
            return restException;
        }).orElseGet(defaultRestExceptionSupplier);
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public HttpStatus getStatusCode() {
        return getHttpStatus();
    }

    public RestErrorData getRestErrorData() {
        return restErrorData;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return "RestException [httpStatus=" + httpStatus + ", getErrorCode()=" + getErrorCode() + ", getMessage()=" + getMessage() + ", getHeaders()=" + headers + "]";
    }

}

/*
 * Builds RestException instances for callers to throw. The message text comes from the lookup, and
 * the status comes from a RestCode or, for the 404 and 304 helpers, from RestErrorDataUtil's
 * factory methods.
 */
package com.garnorio.core.rest.server;

import com.garnorio.core.message.IMessageLookup;
import com.garnorio.core.message.MessageValue;
import com.garnorio.core.rest.exception.RestException;
import com.garnorio.core.rest.i18n.CommonRestCodes;
import com.garnorio.core.rest.i18n.RestCode;

public class RestExceptionHandler {

	private final IMessageLookup msgLookup;

	public RestExceptionHandler(IMessageLookup msgLookup) {
		this.msgLookup = msgLookup;
	}

	/**
	 * Looks up the no-data-found message with no arguments.
	 */
	public RestException create404() {
		RestCode restCode = CommonRestCodes.NO_DATA_FOUND;
		MessageValue message = msgLookup.lookup(restCode.getErrorCode());
		return RestErrorDataUtil.createRest404Exception(message);
	}

	public RestException create304() {
		RestCode restCode = CommonRestCodes.NOT_MODIFIED;
		MessageValue message = msgLookup.lookup(restCode.getErrorCode());
		return RestErrorDataUtil.createRest304Exception(message);
	}

	/**
	 * The arguments fill the code's message in order, and the status comes from the code.
	 */
	public RestException createRestException(RestCode restCode, Object... args) {
		MessageValue value = msgLookup.lookup(restCode.getErrorCode(), args);
		return RestErrorDataUtil.createRestException(restCode.getHttpStatus(), value);
	}

	public RestException createRestException(Exception cause, RestCode restCode, Object... args) {
		// The cause is attached to the resulting exception.
		MessageValue value = msgLookup.lookup(restCode.getErrorCode(), args);
		return RestErrorDataUtil.createRestException(cause, restCode.getHttpStatus(), value);
	}
}

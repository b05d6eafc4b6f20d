package com.garnorio.core.event;

import com.garnorio.core.exception.GarnoRioException;

/**
 * This exception represents a failure in an event handler.
 */
public class EventHandlerException extends GarnoRioException {

    /**
     * Thrown when a handler with propagateExceptions set fails; wraps the handler's own exception.
     */
    public EventHandlerException(final Throwable e) {
        super(e);
    }

}

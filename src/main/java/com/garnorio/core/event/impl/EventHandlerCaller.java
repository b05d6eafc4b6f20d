package com.garnorio.core.event.impl;

import com.garnorio.core.debug.log.DebugLogger;
import com.garnorio.core.event.EventHandlerException;
import com.garnorio.core.event.IEntityEvent;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;

import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * A EventHandlerCaller wraps a single-argument 'event handler' method on a
 * specific object, and takes care of marshaling invocations from the public
 * interface to this object.
 */
@VisibleForTesting
public class EventHandlerCaller {

    /**
     * Logger.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Object sporting the event handler method.
     */
    private final Object target;

    /**
     * The annotation information for the event handler.
     */
    private final AnnotatedMethod info;

    /**
     * The exception logger used when handling exceptions thrown in the event
     * handler.
     */
    private final DebugLogger eventExcLogger;

    /**
     * Creates a new EventHandlerCaller to call 'handler' on 'target'. Exceptions
     * thrown in the event handler are not passed to an exception logger.
     * 
     * @param info
     *            The method on the target.
     * @param target
     *            The object on which to invoke the event handler.
     */
    EventHandlerCaller(final Object target, final AnnotatedMethod info) {
        // With no exception logger, handler failures are only logged through this class's logger
        // or propagated.
        this(null, target, info);
    }

    /**
     * Creates a new EventHandlerCaller to call 'handler' on 'target' that
     * passes exceptions thrown in the event handler to the given logger.
     * 
     * @param eventExcLogger
     *            The logger used to log event handler exceptions.
     * @param info
     *            The method on the target.
     * @param target
     *            The object on which to invoke the event handler.
     */
    EventHandlerCaller(final DebugLogger eventExcLogger, final Object target, final AnnotatedMethod info) {
        // Both are required, because hashCode, equals and handleEvent dereference them.
        Assert.notNull(target, "EventHandlerCaller target cannot be null.");
        Assert.notNull(info, "EventHandlerCaller info cannot be null.");

        this.eventExcLogger = eventExcLogger;
        this.target = target;
        this.info = info;
        try {
            // setAccessible allows invoking handlers on non-public classes or methods;
            // doPrivileged makes a security manager check this code's permissions rather than the
            // callers'.
            AccessController.doPrivileged(
                    new PrivilegedExceptionAction<Void>() {
                        @Override
                        public Void run() throws SecurityException {
                            info.getMethod().setAccessible(true);
                            return null;
                        }
                    });
        } catch (PrivilegedActionException e) {
            // PrivilegedActionException is checked, so it leaves the constructor wrapped in a
            // RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    public boolean eventShouldBehandled(final Object event) {
        // This method is used as a guard.
        if (event == null) {
            return false;
        }

        // Filtering applies only to methods with EntityEventHandler, and only to IEntityEvent
        // events; every other non-null event passes.
        if (info.getEntityEventHandler() != null) {
            if (event instanceof IEntityEvent) {
                final IEntityEvent entityEvent = (IEntityEvent) event;
                // An empty entityTypes accepts all types; otherwise the key's type must equal one
                // listed.
                if (info.getEntityEventHandler().entityTypes().length != 0) {
                    if (!ArrayUtils.contains(
                            info.getEntityEventHandler().entityTypes(),
                            entityEvent.getEntityKey().getEntityType())) {
                        return false;
                    }
                }

                // Same rule for actions: an empty array accepts any action.
                if (info.getEntityEventHandler().actions().length != 0) {
                    if (!ArrayUtils.contains(info.getEntityEventHandler().actions(),
                            entityEvent.getAction())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void handleEvent(final Object event) {
        try {
            // The event is the single argument; an event the parameter type cannot accept fails as
            // IllegalArgumentException.
            info.getMethod().invoke(target, event);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("argument type mismatch event was " + event, e);
        } catch (IllegalAccessException e) {
            throw Throwables.propagate(e);
        } catch (InvocationTargetException e) {
            // The cause is logged before the propagation decision, so it is recorded even when it
            // is rethrown.
            if (eventExcLogger != null) {
                eventExcLogger.logException(e.getCause());
            }

            // Propagate errors. They're important.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }

            // Exceptions in event handlers are by default suppressed but can be
            // changed with annotation configuration.
            if (info.getEventHandler().propagateExceptions()) {
                throw new EventHandlerException(e.getCause());
            } else {
                // Logged with the InvocationTargetException, whose cause holds the handler's stack
                // trace.
                logger.error("Could not dispatch event: " + event + " to handler " + this, e);
            }
        }
    }

    public Class<?> getTargetClass() {
        return target.getClass();
    }

    @Override
    public String toString() {
        return "[wrapper " + info.getMethod() + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two parts as equals; target identity in equals is consistent with
        // target.hashCode, since the same object always has the same hash.
        result = prime * result + info.getMethod().hashCode();
        result = prime * result + target.hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a base-class instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        EventHandlerCaller other = (EventHandlerCaller) obj;

        // Identity on target: two distinct but equal beans each keep a caller, while registering
        // one object twice collapses into one set entry.
        return info.getMethod().equals(other.info.getMethod()) && (target == other.target);
    }
}

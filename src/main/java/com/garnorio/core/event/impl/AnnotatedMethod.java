/*
 * Holds a reflected handler method together with the EventHandler and EntityEventHandler
 * annotations found on it, as an immutable triple.
 */
package com.garnorio.core.event.impl;

import com.garnorio.core.event.EntityEventHandler;
import com.garnorio.core.event.EventHandler;

import java.lang.reflect.Method;

class AnnotatedMethod {
    private final EventHandler eventHandler;

    /**
     * May be null. EventHandlerCaller applies its entity type and action filters only when this is
     * set.
     */
    private final EntityEventHandler entityEventHandler;

    private final Method method;

    AnnotatedMethod(final EventHandler eventHandler, final EntityEventHandler entityEventHandler, final java.lang.reflect.Method method) {
        this.eventHandler = eventHandler;
        this.entityEventHandler = entityEventHandler;
        this.method = method;
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public EntityEventHandler getEntityEventHandler() {
        return entityEventHandler;
    }

    public Method getMethod() {
        return method;
    }
}

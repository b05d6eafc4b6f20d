package com.garnorio.core.event.impl;

import com.garnorio.core.debug.log.DebugLogger;
import com.garnorio.core.event.EntityEventHandler;
import com.garnorio.core.event.EventHandler;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.lang.reflect.Method;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Finds the event handler methods of an object: methods annotated with EventHandler, directly or
 * through EntityEventHandler, taking the event as their single parameter.
 */
class AnnotatedHandlerFinder {

    /**
     * Returns the handlers keyed by the event type each one accepts. A Spring CGLIB proxy is
     * searched through the class it proxies.
     */
    Multimap<Class<?>, EventHandlerCaller> findAllHandlers(final DebugLogger eventExcLogger, final Object listener) {
        final Multimap<Class<?>, EventHandlerCaller> handlers = HashMultimap.create();
        for (final Method method : ReflectionUtils.getUniqueDeclaredMethods(ClassUtils.getUserClass(listener))) {
            final EventHandler eventHandler = method.isBridge() ? null : AnnotatedElementUtils.findMergedAnnotation(method, EventHandler.class);
            if (eventHandler != null) {
                final Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != 1) {
                    throw new IllegalArgumentException("Event handler " + method + " must take exactly one argument");
                }
                final EntityEventHandler entityEventHandler = AnnotationUtils.findAnnotation(method, EntityEventHandler.class);
                handlers.put(parameterTypes[0],
                        new EventHandlerCaller(eventExcLogger, listener, new AnnotatedMethod(eventHandler, entityEventHandler, method)));
            }
        }
        return handlers;
    }
}

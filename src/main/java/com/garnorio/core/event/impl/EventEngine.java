/*
 * Routes posted events to handler methods found on registered objects. register and unregister
 * scan an object with the finder, then add or remove its handlers in a multimap keyed by event
 * type under a read/write lock. post gathers the accepting handlers for the event's class and all
 * its supertypes and queues them per thread. It then drains that queue on the calling thread, so
 * events posted from within a handler wait in the queue instead of running nested.
 */
package com.garnorio.core.event.impl;

import com.garnorio.core.debug.log.DebugLogger;
import com.garnorio.core.debug.log.DebugLoggerRegistry;
import com.garnorio.core.event.IEventEngine;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class EventEngine implements IEventEngine {

    /**
     * Shared by all engines: maps a class to its raw types (itself, its superclasses and every
     * implemented interface), and weak keys let entries go once a class is no longer referenced.
     */
    private static final LoadingCache<Class<?>, Set<Class<?>>> flattenHierarchyCache = CacheBuilder.newBuilder()
            .weakKeys()
            .build(new CacheLoader<Class<?>, Set<Class<?>>>() {

                @Override
                public Set<Class<?>> load(final Class<?> concreteClass) {
                    return (Set) TypeToken.of(concreteClass).getTypes().rawTypes();
                }
            });

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Keyed by the exact event type a handler accepts; subtype events reach these entries by
     * walking the flattened hierarchy in post.
     */
    private final SetMultimap<Class<?>, EventHandlerCaller> handlersByType = HashMultimap.create();

    private final ReadWriteLock handlersByTypeLock = new ReentrantReadWriteLock();

    private final AnnotatedHandlerFinder finder = new AnnotatedHandlerFinder();

    /**
     * Each thread has its own FIFO of pending event/handler pairs, so posts on different threads
     * never share a queue.
     */
    private final ThreadLocal<Queue<EventWithHandler>> eventsToDispatch = new ThreadLocal<Queue<EventWithHandler>>() {
        @Override
        protected Queue<EventWithHandler> initialValue() {
            return new LinkedList<EventWithHandler>();
        }
    };

    /**
     * True while this thread is draining its queue; nested posts see it and only enqueue.
     */
    private final ThreadLocal<Boolean> isDispatching = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    private final DebugLogger eventExcLogger;

    public EventEngine() {
        this(null);
    }

    /**
     * Both paths create the exception logger; a registry, when given, also registers it under a
     * fixed name. The logger is handed to the finder on every scan.
     */
    public EventEngine(final DebugLoggerRegistry debugLoggerRegistry) {
        if (debugLoggerRegistry != null) {
            this.eventExcLogger = DebugLogger.createExceptionLogger();
            debugLoggerRegistry.register("core.main event-handling-error", this.eventExcLogger);
        } else {
            this.eventExcLogger = DebugLogger.createExceptionLogger();
        }
    }

    @Override
    public void register(final Object object) {
        final Multimap<Class<?>, EventHandlerCaller> methodsInListener = finder.findAllHandlers(this.eventExcLogger,
                object);
        if (!methodsInListener.isEmpty()) {
            handlersByTypeLock.writeLock().lock();
            try {
                handlersByType.putAll(methodsInListener);
            } finally {
                handlersByTypeLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void unregister(final Object object) {
        final Multimap<Class<?>, EventHandlerCaller> methodsInListener = finder.findAllHandlers(this.eventExcLogger,
                object);
        // The write lock is taken per event type, so if a later type throws, removals already made
        // for earlier types remain.
        for (final Map.Entry<Class<?>, Collection<EventHandlerCaller>> entry : methodsInListener.asMap().entrySet()) {
            final Class<?> eventType = entry.getKey();
            final Collection<EventHandlerCaller> eventMethodsInListener = entry.getValue();

            handlersByTypeLock.writeLock().lock();
            try {
                final Set<EventHandlerCaller> currentHandlers = handlersByType.get(eventType);
                // Every handler found on the object must already be registered for this type;
                // otherwise nothing is removed for it and an IllegalArgumentException is thrown.
                if (!currentHandlers.containsAll(eventMethodsInListener)) {
                    throw new IllegalArgumentException("missing event handler for an annotated method. Is "
                            + object + " registered?");
                }
                // get returns a live view, so removing from it edits handlersByType directly.
                currentHandlers.removeAll(eventMethodsInListener);
            } finally {
                handlersByTypeLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void post(final Object event) {
        Assert.notNull(event, "event can not be null");

        final Set<Class<?>> dispatchTypes = flattenHierarchy(event.getClass());

        boolean eventHandled = false;
        for (final Class<?> eventType : dispatchTypes) {
            // The read lock covers only collecting handlers; they run after it is released, so a
            // handler can call register or unregister without trying to upgrade a held read lock.
            handlersByTypeLock.readLock().lock();
            try {
                final Set<EventHandlerCaller> wrappers = handlersByType.get(eventType);

                if (!wrappers.isEmpty()) {
                    for (final EventHandlerCaller wrapper : wrappers) {
                        // Handlers whose filter rejects the event are skipped and do not count
                        // towards eventHandled.
                        if (wrapper.eventShouldBehandled(event)) {
                            enqueueEvent(event, wrapper);
                            eventHandled = true;
                        }
                    }
                }
            } finally {
                handlersByTypeLock.readLock().unlock();
            }
        }

        if (!eventHandled) {
            logger.debug("No EventHandlerCaller found to handle event {}", event);
        }

        // Inside a handler this returns at once, and the outer dispatch loop later runs what was
        // queued here.
        dispatchQueuedEvents();
    }

    @VisibleForTesting
    public Set<Class<?>> findEventHandlerTargetClasses(final Class<?> eventClass) {
        Preconditions.checkNotNull(eventClass, "Event class must be initialized.");
        final ImmutableSet.Builder<Class<?>> builder = ImmutableSet.builder();
        handlersByTypeLock.readLock().lock();
        try {
            final Set<EventHandlerCaller> eventHandlerCallers = handlersByType.get(eventClass);
            if (!eventHandlerCallers.isEmpty()) {
                for (final EventHandlerCaller eventHandlerCaller : eventHandlerCallers) {
                    final Class<?> targetClass = eventHandlerCaller.getTargetClass();
                    builder.add(targetClass);
                }
            }
        } finally {
            handlersByTypeLock.readLock().unlock();
        }
        return builder.build();
    }

    private boolean enqueueEvent(final Object event, final EventHandlerCaller handler) {
        // An unbounded LinkedList accepts every offer, so this returns true.
        final boolean offer = eventsToDispatch.get().offer(new EventWithHandler(event, handler));
        return offer;
    }

    private void dispatchQueuedEvents() {
        // don't dispatch if we're already dispatching, that would allow reentrancy
        if (isDispatching.get()) {
            return;
        }

        // mark the current thread as dispatching until its queue is drained
        isDispatching.set(true);
        // Polling until null also runs pairs that handlers enqueue during this loop, after those
        // already waiting. If a handler throws, the flag is still reset, but the remaining pairs
        // stay queued and run on this thread's next post.
        try {
            final Queue<EventWithHandler> events = eventsToDispatch.get();
            EventWithHandler eventWithHandler = events.poll();
            while (eventWithHandler != null) {
                dispatch(eventWithHandler.getEvent(), eventWithHandler.getHandler());
                eventWithHandler = events.poll();
            }
        } finally {
            isDispatching.set(false);
        }
    }

    private void dispatch(final Object event, final EventHandlerCaller wrapper) {
        wrapper.handleEvent(event);
    }

    @VisibleForTesting
    public Set<Class<?>> flattenHierarchy(final Class<?> concreteClass) {
        try {
            return flattenHierarchyCache.getUnchecked(concreteClass);
        } catch (final UncheckedExecutionException e) {
            throw Throwables.propagate(e.getCause());
        }
    }

    /**
     * Holds one event together with one handler that accepted it, as stored in the per-thread
     * queue.
     */
    private static class EventWithHandler {
        private final Object event;

        private final EventHandlerCaller handler;

        public EventWithHandler(final Object event, final EventHandlerCaller handler) {
            this.event = event;
            this.handler = handler;
        }

        public Object getEvent() {
            return event;
        }

        public EventHandlerCaller getHandler() {
            return handler;
        }

    }

    @VisibleForTesting
    public SetMultimap<Class<?>, EventHandlerCaller> getEventHandlersByType() {
        return handlersByType;
    }
}

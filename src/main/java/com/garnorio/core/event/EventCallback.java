/*
 * Pairs a batch of events with the engine that will receive them, so they can be counted or posted
 * later.
 */
package com.garnorio.core.event;

import com.google.common.collect.Iterables;

public class EventCallback<T> {

    private final IEventEngine eventEngine;

    private final Iterable<T> events;

    public EventCallback(final IEventEngine eventEngine, final Iterable<T> events) {
        this.eventEngine = eventEngine;
        this.events = events;
    }

    public long getNumberOfEvents() {
        return events != null ? Iterables.size(events) : 0;
    }

    public long post() {
        // A null batch posts nothing and returns zero; otherwise events go out in iteration order.
        long numberOfPostedEvents = 0L;
        if (events != null) {
            for (final T event : events) {
                eventEngine.post(event);
                numberOfPostedEvents++;
            }
        }
        return numberOfPostedEvents;
    }

}

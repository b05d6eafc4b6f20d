/*
 * Renders the event engine's registered handlers as lines of debug text under the id "event",
 * grouped by event type.
 */
package com.garnorio.core.event.impl;

import com.garnorio.core.debug.AbstractDebugData;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.List;

public class EventDebugData extends AbstractDebugData {
    private final EventEngine eventEngine;

    public EventDebugData(final EventEngine eventEngine) {
        super("event", "Event Handlers", "information on event handlers");
        this.eventEngine = eventEngine;
    }

    @Override
    protected List<String> getDebugContent() {
        List<String> list = new ArrayList<>();

        SetMultimap<Class<?>, EventHandlerCaller> eventHandlersByType = this.eventEngine.getEventHandlersByType();

        // size counts type-to-handler pairs, so a handler keyed under two types is counted twice.
        list.add("#entries: " + eventHandlersByType.size());
        list.add("");
        // Each type line is followed by its handlers, indented beneath it.
        for (Class<?> key : eventHandlersByType.keySet()) {
            list.add("EventType: " + key.getName());
            for (EventHandlerCaller item : eventHandlersByType.get(key)) {
                list.add("  EventHandler: " + item);
            }
        }
        list.add("");
        return list;
    }

}

/*
 * Creates the debug logger registry, the event engine built on it and a post-processor built on
 * the engine. Calls between the bean methods go through the configuration proxy, so each of these
 * objects exists once. After injection, the engine's debug data and the logger registry are both
 * registered with the debug gateway.
 */
package com.garnorio.core.config;

import com.garnorio.core.debug.DebugGateway;
import com.garnorio.core.debug.log.DebugLoggerRegistry;
import com.garnorio.core.event.impl.EventDebugData;
import com.garnorio.core.event.impl.EventEngine;
import com.garnorio.core.event.impl.EventHandlerPostProcessor;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CoreEventConfig {

    public static final String EVENT_HANDLER_POST_PROCESSOR = "eventHandlerPostProcessor";

    @Autowired
    private DebugGateway debugGateway;

    public CoreEventConfig() {
        ConfigUtil.logConfig(this);
    }

    @PostConstruct
    public void eventDebugData() {
        EventDebugData eventDebugData = new EventDebugData(eventEngine());
        debugGateway.register(eventDebugData);

        debugGateway.register(debugLoggerRegistry());
    }

    @Bean
    public DebugLoggerRegistry debugLoggerRegistry() {
        DebugLoggerRegistry registry = new DebugLoggerRegistry();
        return registry;
    }

    @Bean
    public EventEngine eventEngine() {
        // The engine gets the singleton registry, so the debug gateway and the engine see the same
        // logger registry.
        return new EventEngine(debugLoggerRegistry());
    }

    /**
     * The public constant fixes the bean name, so other code can reference this post-processor by
     * that name.
     */
    @Bean(name = EVENT_HANDLER_POST_PROCESSOR)
    public EventHandlerPostProcessor eventHandlerPostProcessor() {
        return new EventHandlerPostProcessor(eventEngine());
    }
}

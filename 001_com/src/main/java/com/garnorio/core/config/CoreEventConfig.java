package com.garnorio.core.config;

import com.garnorio.core.event.impl.EventEngine;
import com.garnorio.core.event.impl.EventHandlerPostProcessor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * For wiring up the event engine.
 *
 */
@Configuration
public class CoreEventConfig
{

    public static final String EVENT_HANDLER_POST_PROCESSOR = "eventHandlerPostProcessor";

    public CoreEventConfig() {
        ConfigUtil.logConfig(this);
    }

    /**
     * EventEngine is responsible for keeping tracks of services that are annotated with @EventHandlerAnnotation and call the appropriate method on the service for an Event.
     *
     * @return the single instance of EventEngine in the system.
     */
    @Bean
    public EventEngine eventEngine() {
        // A single engine is shared; the post processor registers handlers into this instance.
        return new EventEngine();
    }

    /**
     * Scans all spring beans in search of methods/classes annotated with @EventHandler. When found the eventEngine is configured by calling method registerHandler.
     *
     * @return a post processor to scan for EventHandler annotations.
     */
    @Bean(name = EVENT_HANDLER_POST_PROCESSOR)
    public EventHandlerPostProcessor eventHandlerPostProcessor() {
        // Spring proxies configuration classes, so this eventEngine() call returns the same
        // singleton bean that other components receive and does not create a second engine.
        return new EventHandlerPostProcessor(eventEngine());
    }
}

/*
 * Hooks into Spring bean creation so that every bean is handed to the event engine after
 * initialization, where the engine looks for annotated handler methods.
 */
package com.garnorio.core.event.impl;

import com.garnorio.core.event.IEventEngine;

import org.springframework.beans.factory.config.BeanPostProcessor;

public class EventHandlerPostProcessor implements BeanPostProcessor {

    private final IEventEngine eventEngine;

    public EventHandlerPostProcessor(final IEventEngine eventEngine) {
        this.eventEngine = eventEngine;
    }

    @Override
    public Object postProcessBeforeInitialization(final Object bean, final String beanName) {
        // Nothing is registered until after initialization.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(final Object bean, final String beanName) {
        this.eventEngine.register(bean);
        return bean;
    }
}

package com.garnorio.core.config;

import org.slf4j.LoggerFactory;

/**
 * Helpers for Spring configuration classes.
 */
public final class ConfigUtil {

    private ConfigUtil() {
    }

    /**
     * Logs that a configuration class is being loaded, under that class's own logger.
     */
    public static void logConfig(final Object config) {
        LoggerFactory.getLogger(config.getClass()).info("Loading configuration {}", config.getClass().getName());
    }
}

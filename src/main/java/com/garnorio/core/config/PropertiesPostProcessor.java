package com.garnorio.core.config;

import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * Resolves ${...} placeholders in bean definitions against the Spring environment.
 */
public class PropertiesPostProcessor extends PropertySourcesPlaceholderConfigurer {
}

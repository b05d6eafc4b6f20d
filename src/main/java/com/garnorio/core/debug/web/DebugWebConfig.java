/*
 * Spring configuration class; it declares no beans of its own.
 */
package com.garnorio.core.debug.web;

import org.springframework.context.annotation.Configuration;

@Configuration
public class DebugWebConfig {
}

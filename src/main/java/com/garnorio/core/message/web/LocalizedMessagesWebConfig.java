package com.garnorio.core.message.web;

import org.springframework.context.annotation.Configuration;

/**
 * Provide support for getting access to all localized messages in the Web layer.
 *
 */
@Configuration
public class LocalizedMessagesWebConfig {

}

/*
 * Groups the client and asynchronous KB match configurations so that importing this one class
 * brings in both; its constructor only hands itself to ConfigUtil.logConfig.
 */
package com.garnorio.kb.match.config;

import com.garnorio.core.config.ConfigUtil;
import com.garnorio.kb.match.async.config.KbMatchAsyncConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Configuration for client side access to KB Match service.
 */
@Configuration
@Import({ KbMatchClientConfig.class, KbMatchAsyncConfig.class })
public class KbMatchConfig {
	public KbMatchConfig() {
		ConfigUtil.logConfig(this);
	}
}

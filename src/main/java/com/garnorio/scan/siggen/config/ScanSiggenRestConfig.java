/*
 * Enables Spring MVC and exposes one REST server bean, processorRestServer, which wraps the
 * injected IScannerApi bean and hands errors to the shared RestExceptionHandler. The bean name
 * comes from the method name.
 */
package com.garnorio.scan.siggen.config;

import com.garnorio.core.config.ConfigUtil;
import com.garnorio.core.rest.server.RestExceptionHandler;
import com.garnorio.scan.scanner.api.IScannerApi;
import com.garnorio.scan.siggen.server.ScannerRestServer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * Scan configuration containing RESTful web service bean definitions.
 */
@Configuration
@EnableWebMvc
public class ScanSiggenRestConfig extends WebMvcConfigurerAdapter {

	@Autowired
	private IScannerApi scannerApi;

	@Autowired
	private RestExceptionHandler handler;

	public ScanSiggenRestConfig() {
		ConfigUtil.logConfig(this);
	}

	/**
	 * @return scanner REST server bean
	 */
	@Bean
	public ScannerRestServer processorRestServer() {
		return new ScannerRestServer(this.scannerApi, this.handler);
	}

}

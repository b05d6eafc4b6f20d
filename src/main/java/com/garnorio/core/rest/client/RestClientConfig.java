/*
 * Spring configuration that exposes one RestOperations bean built by RestConfigUtil from the
 * injected PropertyManager.
 */
package com.garnorio.core.rest.client;

import com.garnorio.core.config.ConfigUtil;
import com.garnorio.core.properties.api.PropertyManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestClientConfig {

	@Autowired
	private PropertyManager propertyManager;

	public RestClientConfig() {
		ConfigUtil.logConfig(this);
	}

	@Bean
	public RestOperations restTemplate() {
		// The null registry skips gauge registration, and false turns the proxy off. The
		// four-argument overload also leaves content compression disabled.
		RestTemplate tmpl = RestConfigUtil.restTemplate(null, "REST",
				propertyManager, false);
		return tmpl;
	}

}

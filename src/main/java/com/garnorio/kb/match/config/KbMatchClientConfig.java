/*
 * Spring configuration that builds the IMatchApi bean as a KbMatchRestClient and, when a
 * health-check registry is present, registers a health check that runs one sample lookup through
 * it. The client uses a lazily created RestTemplate with an auth-token interceptor, wrapped in
 * instrumented operations when a metrics registry exists. The metrics and health-check registries
 * are optional injections, so both are tested for null before use. The scan BOM and KB match
 * message bundles are added to the injected MessageSource.
 */
package com.garnorio.kb.match.config;

import com.garnorio.core.authtoken.service.IAuthTokenProviderService;
import com.garnorio.core.config.ConfigUtil;
import com.garnorio.core.config.CoreMessagesConfig;
import com.garnorio.core.metrics.InstrumentedRestOperations;
import com.garnorio.core.properties.api.PropertyManager;
import com.garnorio.core.rest.client.RestClientConfig;
import com.garnorio.core.rest.client.RestConfigUtil;
import com.garnorio.core.rest.client.authtoken.AuthorizedTokenInterceptor;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;
import com.telnovia.blackduck.common.api.Version;
import com.garnorio.kb.match.api.IMatchApi;
import com.garnorio.kb.match.api.NodeSignature;
import com.telnovia.blackduck.common.api.SignatureType;
import com.garnorio.kb.match.api.SignatureVersion;
import com.garnorio.kb.match.client.KbMatchHealthCheck;
import com.garnorio.kb.match.client.KbMatchRestClient;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.yammer.metrics.core.HealthCheckRegistry;
import com.yammer.metrics.core.MetricsRegistry;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

/**
 * Configures an IMatchApi implementation.
 */
@Configuration
@Import(RestClientConfig.class)
public class KbMatchClientConfig {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired(required = false)
	private MetricsRegistry metricsRegistry;

	@Autowired(required = false)
	private HealthCheckRegistry healthCheckRegistry;

	@Autowired
	private PropertyManager propertyManager;

	@Autowired
	private IAuthTokenProviderService authTokenService;

	@Autowired
	private ValidationExceptionHandler validationExceptionHandler;

	/**
	 * Created on the first call to restTemplate and reused afterwards, so the interceptor is added
	 * only once.
	 */
	private RestTemplate restTemplate = null;

	public KbMatchClientConfig() {
		ConfigUtil.logConfig(this);
	}

	@Autowired
	public void setMessages(final MessageSource msgSource) {
		CoreMessagesConfig.addBaseName(msgSource, "META-INF/i18n/scan_bom_messages");
		CoreMessagesConfig.addBaseName(msgSource, "META-INF/i18n/kb_match_messages");
	}

	/**
	 * This is not a bean method; kbMatchRestClient calls it, possibly twice in one expression, and
	 * the null check keeps that to a single template.
	 */
	public RestOperations restTemplate() {
		if (this.restTemplate == null) {
			// This is the authorized rest client
			this.restTemplate = RestConfigUtil.restTemplate(this.metricsRegistry, "kbmatch", this.propertyManager, true);
			this.restTemplate.getInterceptors().add(new AuthorizedTokenInterceptor(this.authTokenService));
		}
		return this.restTemplate;
	}

	@Bean
	public IMatchApi kbMatchRestClient() {
		this.logger.info("Initializing KB match REST client.");

		// Scheme and context path are read only once, here; unlike host and port, later changes to
		// them do not reach the built client.
		String scheme = this.propertyManager.getRequiredPropertyValue("blackduck.kbmatch.scheme");
		String contextPath = this.propertyManager.getRequiredPropertyValue("blackduck.kbmatch.contextpath");

		// With a metrics registry, the authorized template is wrapped under the name kb-match;
		// without one, it is used directly.
		RestOperations operations = this.metricsRegistry == null ? restTemplate() : new InstrumentedRestOperations(
				this.metricsRegistry, "kb-match", restTemplate());

		KbMatchRestClient api = new KbMatchRestClient(this.propertyManager, scheme, contextPath, operations,
				this.validationExceptionHandler);

		if (this.healthCheckRegistry != null) {
			// The health check gets the same client instance that the bean returns, so it
			// exercises the same endpoint and token interceptor.
			this.healthCheckRegistry.register(kbMatchHealthCheck(api));
			this.logger.info("Registered KB match service health check.");
		}

		return api;
	}

	private KbMatchHealthCheck kbMatchHealthCheck(IMatchApi matchApi) {

		// Create a harmless matchable node to guarantee a valid response.
		Version currentSignatureVersion = SignatureVersion.getCurrentSignatureVersion();

		Map<SignatureType, String> signatures = Maps.newHashMap();
		// Give kbmatch a fake node with a sha1 just to make it do something.
		signatures.put(SignatureType.MATCH_SHA1, "b5ee36d0256f2b5e82b413f4c2abecb6cd992fb8");
		NodeSignature nodeSignature = new NodeSignature("HealthCheckNodeId", signatures, 0, 0);

		// This single-node list is kept by the health check and reused on every run, so each check
		// sends an identical request.
		Collection<NodeSignature> nodeSignatures = Lists.newArrayList(nodeSignature);

		return new KbMatchHealthCheck(currentSignatureVersion, nodeSignatures, matchApi);
	}
}

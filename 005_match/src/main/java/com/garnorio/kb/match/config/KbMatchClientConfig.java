/*
 * Spring configuration that wires the match client to a shared RestTemplate, which carries an
 * auth-token interceptor. The template is built lazily on first use and then cached in a field.
 * When a metrics registry is present, calls go through an instrumented wrapper; otherwise they use
 * the plain template. The scheme and context path come from required properties.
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
import com.garnorio.kb.match.api.IMatchApi;
import com.garnorio.kb.match.client.KbMatchRestClient;
import com.yammer.metrics.core.MetricsRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

@Configuration
@Import({ RestClientConfig.class })
public class KbMatchClientConfig {
    // Optional: when no registry bean exists this stays null, and the client is given the plain
    // template without instrumentation.
    @Autowired(required = false)
    private MetricsRegistry metricsRegistry;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private IAuthTokenProviderService authTokenService;

    @SuppressWarnings("boxing")
    private RestTemplate restTemplate = null;

    public KbMatchClientConfig() {
        // Logs this configuration instance as it is created.
        ConfigUtil.logConfig(this);
    }

    @Autowired
    public void setMessages(MessageSource msgSource) {
        CoreMessagesConfig.addBaseName(msgSource, "META-INF/i18n/scan_bom_messages");
    }

    // Not a bean method, so the null check and the field are what keep a single template per
    // configuration instance.
    public RestOperations restTemplate() {
        if (this.restTemplate == null) {

            this.restTemplate = RestConfigUtil.restTemplate(this.metricsRegistry, "kbmatch", this.propertyManager, true);
            // Inside the null branch so the token interceptor is added only once, no matter how
            // often restTemplate() is called.
            this.restTemplate.getInterceptors().add(new AuthorizedTokenInterceptor(this.authTokenService));

        }
        return this.restTemplate;
    }

    @Bean
    public IMatchApi kbMatchRestClient() {
        // get values necessary to create client for endpoint
        String scheme = this.propertyManager.getRequiredPropertyValue("blackduck.kbmatch.scheme");
        String contextPath = this.propertyManager.getRequiredPropertyValue("blackduck.kbmatch.contextpath");
        // The instrumented wrapper is named "kb-match", while the template's own metrics use
        // "kbmatch".
        RestOperations operations = this.metricsRegistry == null ? restTemplate()
                : new InstrumentedRestOperations(this.metricsRegistry, "kb-match", restTemplate());
        // return gateway specific client
        KbMatchRestClient api = new KbMatchRestClient(this.propertyManager, scheme, contextPath, operations);

        return api;
    }
}

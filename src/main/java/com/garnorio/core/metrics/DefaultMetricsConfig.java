/*
 * Wires the application's metrics beans: a namespaced metrics registry, a health-check registry
 * with a deadlock check, the web metrics filter and a JMX reporter. After construction it
 * registers both registries with the debug gateway and starts the reporter, and it shuts the
 * reporter down on destruction. Because this is a Spring @Configuration class, repeated calls to
 * its @Bean methods return the same container-managed instances, so the filter, reporter and debug
 * data all share one metrics registry.
 */
package com.garnorio.core.metrics;

import com.garnorio.core.config.ConfigUtil;
import com.garnorio.core.debug.DebugGateway;
import com.garnorio.core.properties.api.PropertyManager;
import com.yammer.metrics.core.HealthCheckRegistry;
import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.core.VirtualMachineMetrics;
import com.yammer.metrics.reporting.JmxReporter;
import com.yammer.metrics.util.DeadlockHealthCheck;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class DefaultMetricsConfig {
    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private Environment environment;

    @Autowired
    private DebugGateway debugGateway;

    public DefaultMetricsConfig() {
        ConfigUtil.logConfig(this);
    }

    @PostConstruct
    public void registerAllData() {
        debugGateway.register(new MetricsDebugData(healthCheckRegistry(), metricsRegistry()));
    }

    @PostConstruct
    public void start() {
        // jmxReporter() yields null under the "test" profile, so start and stop skip the reporter
        // there.
        if (jmxReporter() != null) {
            jmxReporter().start();
        }
    }

    @PreDestroy
    public void stop() {
        if (jmxReporter() != null) {
            jmxReporter().shutdown();
        }
    }

    @Bean
    public MetricsRegistry metricsRegistry() {
        String ns = this.propertyManager.getPropertyValue("blackduck.app.namespace", null);
        // Without a configured namespace, each start gets its own, "ns" followed by the current
        // epoch milliseconds, so metric names are not shared across runs.
        if (StringUtils.isBlank(ns)) {
            ns = "ns" + System.currentTimeMillis();
        }

        MetricsRegistry registry = new NsMetricsRegistry(ns);
        return registry;
    }

    @Bean
    public HealthCheckRegistry healthCheckRegistry() {
        HealthCheckRegistry registry = new HealthCheckRegistry();
        registry.register(new DeadlockHealthCheck(VirtualMachineMetrics.getInstance()));
        return registry;
    }

    @Bean
    public WebappMetricsFilter webappMetricsFilter() {
        // Responses taking at least this many milliseconds are logged as slow.
        return new DefaultWebappMetricsFilter(metricsRegistry(), propertyManager.getLongProperty("http.response.duration.threshold.ms", 10000L));
    }

    @Bean
    public JmxReporter jmxReporter() {
        if (!this.environment.acceptsProfiles("test")) {
            JmxReporter jmxReporter = new JmxReporter(metricsRegistry());
            return jmxReporter;
        }
        return null;
    }

}

/*
 * Spring configuration exposing an IKbMatchAsyncApi bean built from the injected IMatchApi, a
 * listening executor service and a required timeout property. The executor is created on first use
 * from the property manager's kbmatch settings and kept in a field, so the bean method and the
 * shutdown hook share the same instance. The debug logger registry and metrics registry are
 * optional and may be null when handed on.
 */
package com.garnorio.kb.match.async.config;

import com.garnorio.core.concurrent.ExecutorConfigUtil;
import com.garnorio.core.debug.log.DebugLoggerRegistry;
import com.garnorio.core.properties.api.PropertyManager;
import com.garnorio.kb.match.api.IMatchApi;
import com.garnorio.kb.match.async.api.IKbMatchAsyncApi;
import com.garnorio.kb.match.async.impl.KbMatchAsyncApi;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.yammer.metrics.core.MetricsRegistry;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KbMatchAsyncConfig {
    /**
     * Logger instance.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private ListeningExecutorService kbMatchExecutors = null;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private IMatchApi kbMatchApi;

    @Autowired(required = false)
    private DebugLoggerRegistry debugLoggerRegistry;

    @Autowired(required = false)
    private MetricsRegistry metricsRegistry;

    /**
     * Runs when the context is destroyed; shutdown stops new tasks without waiting for running
     * ones, and nothing happens if the executor was never built.
     */
    @PreDestroy
    public void shutdownKbMatchExecutors() {
        if (kbMatchExecutors != null) {
            logger.info("calling shutdown on KbMatch executor threads...");
            kbMatchExecutors.shutdown();
            logger.info("called shutdown on KbMatch executor threads.");
        }
    }

    private ListeningExecutorService kbMatchExecutors() {
        // Built only on the first call; later calls return the same service.
        if (kbMatchExecutors == null) {
            // The Guava decorator makes submitted tasks return ListenableFutures.
            kbMatchExecutors = MoreExecutors.listeningDecorator(ExecutorConfigUtil.executorService(propertyManager, metricsRegistry, "kbmatch"));
        }
        return kbMatchExecutors;
    }

    @Bean
    public IKbMatchAsyncApi kbMatchAsyncApi() {
        // Fails when the property is missing; the value is read as an int and passed on as the
        // timeout.
        Integer kbSearchTimeout = (Integer)propertyManager.getRequiredPropertyValue("blackduck.kbmatch.timeout", int.class);
        return new KbMatchAsyncApi(debugLoggerRegistry, kbMatchExecutors(), kbMatchApi, kbSearchTimeout);
    }
}

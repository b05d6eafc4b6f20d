/*
 * Keeps one Curator client per ZooKeeper connection string in a concurrent Guava cache. initialize
 * returns the cached client, starting it if it is latent and rebuilding it if it is stopped. A new
 * client takes its timeouts and retry settings from the Spring Environment, or from the defaults
 * below, and is started before it is cached. shutdown evicts a client and closes it if it was
 * running, and shutdownAll does this for every cached entry when the container destroys the bean.
 */
package com.garnorio.core.properties.configuration.zookeeper;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class CuratorFrameworkManager {
    /**
     * ZooKeeper system property constants and default values.
     */
    private static final String PROPERTY_ZOOKEEPER_CONNECTION_TIMEOUT_MS = "blackduck.hub.zookeeper.connection.timeout.ms";

    /**
     * Defaults apply when the Environment lacks the matching key: 8000 ms to connect, a 60000 ms
     * session, a 1000 ms base sleep and 6 retries.
     */
    private static final Integer DEFAULT_ZOOKEEPER_CONNECTION_TIMEOUT_MS = 8000;

    private static final String PROPERTY_ZOOKEEPER_SESSION_TIMEOUT_MS = "blackduck.hub.zookeeper.session.timeout.ms";

    private static final Integer DEFAULT_ZOOKEEPER_SESSION_TIMEOUT_MS = 60000;

    private static final String PROPERTY_ZOOKEEPER_RETRY_POLICY_BASE_SLEEP_TIME_MS = "blackduck.hub.zookeeper.retry.policy.base.sleep.time.ms";

    private static final Integer DEFAULT_ZOOKEEPER_RETRY_POLICY_BASE_SLEEP_TIME_MS = 1000;

    private static final String PROPERTY_ZOOKEEPER_RETRY_POLICY_MAX_RETRIES = "blackduck.hub.zookeeper.retry.policy.max.retries";

    private static final Integer DEFAULT_ZOOKEEPER_RETRY_POLICY_MAX_RETRIES = 6;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Environment environment;

    /**
     * Keyed by the exact connection string, so strings that differ only in spacing or host order
     * get separate clients.
     */
    private final Cache<String, CuratorFramework> curatorFrameworkCache;

    public CuratorFrameworkManager(Environment environment) {
        Preconditions.checkArgument(environment != null, "Environment must be initialized.");

        this.environment = environment;
        // No size cap: a framework may still be in use, so each one stays cached until
        // shutdownAll closes it.
        curatorFrameworkCache = CacheBuilder.newBuilder().concurrencyLevel(64).build();
    }

    /**
     * @return number of active curator frameworks in the cache.
     */
    public long numberOfCuratorFrameworks() {
        // Guava reports an approximate size, so concurrent initialize or shutdown calls can make
        // the count briefly stale.
        return curatorFrameworkCache.size();
    }

    /**
     * @return Indicates if a Curator framework has been initialized with the specified connection string.
     */
    public boolean isPresent(String connectionString) {
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionString), "Connection string must not be blank.");

        // Only looks up and never creates. A cached client closed outside this class still counts
        // as present, because only initialize evicts stopped clients.
        CuratorFramework curatorFramework = curatorFrameworkCache.getIfPresent(connectionString);
        return curatorFramework != null;
    }

    /**
     * Initializes a Curator framework with the connection string and caches it.
     *
     * @param connectionString
     *            ZooKeeper connection string
     * @return initialized Curator framework
     */
    public CuratorFramework initialize(String connectionString) {
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionString), "Connection string must not be blank.");

        // Goes through the synchronized helper so that concurrent calls for the same string build
        // and start only one client.
        return createStartAndCache(connectionString);
    }

    /**
     * Closes and tears down the Curator framework.
     *
     * @param connectionString
     *            ZooKeeper connection string
     * @return The closed Curator framework
     */
    public Optional<CuratorFramework> shutdown(String connectionString) {
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionString), "Connection string must not be blank.");

        // Returns the cached client whatever its state. A stopped one is returned but not evicted,
        // so present does not mean this call closed it.
        CuratorFramework curatorFramework = invalidateAndStop(connectionString);
        return Optional.fromNullable(curatorFramework);
    }

    /**
     * Closes and tears down all of the running Curator framework(s).
     *
     * @return List of closed Curator framework(s)
     */
    @PreDestroy
    public List<CuratorFramework> shutdownAll() {
        List<CuratorFramework> curatorFrameworkList = Lists.newArrayList();

        // Walks the live map view while shutdown removes entries from it. The view's iterators
        // tolerate concurrent removal, so the loop does not fail.
        ConcurrentMap<String, CuratorFramework> curatorFrameworkMap = curatorFrameworkCache.asMap();
        Set<Map.Entry<String, CuratorFramework>> entrySet = curatorFrameworkMap.entrySet();
        for (Map.Entry<String, CuratorFramework> entry : entrySet) {
            String connectionString = entry.getKey();

            Optional<CuratorFramework> optionalCuratorFramework = shutdown(connectionString);
            if (optionalCuratorFramework.isPresent()) {
                CuratorFramework curatorFramework = optionalCuratorFramework.get();
                curatorFrameworkList.add(curatorFramework);
            }
        }

        return curatorFrameworkList;
    }

    /**
     * Synchronized on the manager so the lookup, creation and put act as one step for other
     * initialize calls. The lock is reentrant, so the recursive call below does not block.
     */
    private synchronized CuratorFramework createStartAndCache(String connectionString) {
        CuratorFramework curatorFramework = curatorFrameworkCache.getIfPresent(connectionString);

        if (curatorFramework != null) {
            CuratorFrameworkState curatorFrameworkState = curatorFramework.getState();

            // A STARTED client needs no work and falls through to be returned as it is.
            if (CuratorFrameworkState.LATENT.equals(curatorFrameworkState)) {
                start(connectionString, curatorFramework);
            } else if (CuratorFrameworkState.STOPPED.equals(curatorFrameworkState)) {
                // Evicting first makes the recursive call miss the cache and take the create
                // branch, so it recurses only once.
                curatorFrameworkCache.invalidate(connectionString);

                curatorFramework = createStartAndCache(connectionString);
            }
        } else {
            curatorFramework = create(connectionString);

            // The put follows a successful start, so if start throws, nothing is cached and a
            // later call retries from scratch.
            start(connectionString, curatorFramework);

            curatorFrameworkCache.put(connectionString, curatorFramework);
        }

        return curatorFramework;
    }

    private CuratorFramework invalidateAndStop(String connectionString) {
        CuratorFramework curatorFramework = curatorFrameworkCache.getIfPresent(connectionString);

        if (curatorFramework != null) {
            CuratorFrameworkState curatorFrameworkState = curatorFramework.getState();

            // The entry is removed before close, so initialize cannot hand out this client while
            // it is closing.
            if (CuratorFrameworkState.STARTED.equals(curatorFrameworkState)) {
                curatorFrameworkCache.invalidate(connectionString);

                stop(connectionString, curatorFramework);
            } else if (CuratorFrameworkState.LATENT.equals(curatorFrameworkState)) {
                curatorFrameworkCache.invalidate(connectionString);
            }
        }

        return curatorFramework;
    }

    private CuratorFramework create(String connectionString) {
        CuratorFrameworkBuilder curatorFrameworkBuilder = CuratorFrameworkBuilder.generateBuilder();

        /*
         * Extract ZooKeeper system properties, if present.
         */
        Integer connectionTimeoutMs = getProperty(PROPERTY_ZOOKEEPER_CONNECTION_TIMEOUT_MS, Integer.class,
                DEFAULT_ZOOKEEPER_CONNECTION_TIMEOUT_MS);
        // Each value comes from the Environment as an Integer. When unset, the result is the
        // default, for example 60000 for the session timeout.
        Integer sessionTimeoutMs = getProperty(PROPERTY_ZOOKEEPER_SESSION_TIMEOUT_MS, Integer.class,
                DEFAULT_ZOOKEEPER_SESSION_TIMEOUT_MS);
        Integer baseSleepTimeMs = getProperty(PROPERTY_ZOOKEEPER_RETRY_POLICY_BASE_SLEEP_TIME_MS, Integer.class,
                DEFAULT_ZOOKEEPER_RETRY_POLICY_BASE_SLEEP_TIME_MS);
        Integer maxRetries = getProperty(PROPERTY_ZOOKEEPER_RETRY_POLICY_MAX_RETRIES, Integer.class,
                DEFAULT_ZOOKEEPER_RETRY_POLICY_MAX_RETRIES);
        logger.info(
                "Attempting to build curator framework [Connection string: {} | Connection timeout (ms): {} | Session timeout (ms): {} | Base sleep time (ms): {} | Max retries: {}]",
                connectionString, connectionTimeoutMs, sessionTimeoutMs, baseSleepTimeMs, maxRetries);

        /*
         * Build curator framework
         */
        curatorFrameworkBuilder = curatorFrameworkBuilder.assignConnectionString(connectionString);
        curatorFrameworkBuilder = curatorFrameworkBuilder.assignConnectionTimeoutMs(connectionTimeoutMs);
        curatorFrameworkBuilder = curatorFrameworkBuilder.assignSessionTimeoutMs(sessionTimeoutMs);
        // Curator retries with growing sleeps that start from the base time and stop after
        // maxRetries attempts, six with the defaults.
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(baseSleepTimeMs, maxRetries);
        curatorFrameworkBuilder = curatorFrameworkBuilder.assignRetryPolicy(retryPolicy);

        // Throws IllegalArgumentException if a configured timeout is not positive, before any
        // client exists.
        CuratorFramework curatorFramework = curatorFrameworkBuilder.build();
        logger.info(
                "Successfully built curator framework [Connection string: {} | Connection timeout (ms): {} | Session timeout (ms): {} | Base sleep time (ms): {} | Max retries: {}]",
                connectionString, connectionTimeoutMs, sessionTimeoutMs, baseSleepTimeMs, maxRetries);

        return curatorFramework;
    }

    private void start(String connectionString, CuratorFramework curatorFramework) {
        logger.info("Attempting to start curator framework [Connection string: {}]", connectionString);
        curatorFramework.start();
        logger.info("Successfully started curator framework [Connection string: {}]", connectionString);
    }

    private void stop(String connectionString, CuratorFramework curatorFramework) {
        logger.info("Attempting to stop curator framework [Connection string: {}]", connectionString);
        curatorFramework.close();
        logger.info("Successfully stopped curator framework [Connection string: {}]", connectionString);
    }

    /**
     * @return system property; otherwise the default value
     */
    private <T> T getProperty(String propertyName, Class<T> targetClass, T defaultValue) {
        // Resolves through Spring's Environment, so any of its property sources can supply the
        // value, not only JVM system properties.
        return environment.getProperty(propertyName, targetClass, defaultValue);
    }
}

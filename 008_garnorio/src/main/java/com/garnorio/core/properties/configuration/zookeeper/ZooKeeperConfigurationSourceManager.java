/*
 * Keeps one started ZooKeeper stateful configuration source per key (connection string plus config
 * root path) in a Guava cache. initialize runs a synchronized check-create-start-cache step: it
 * reuses a cached started source, replaces a cached unstarted one, and builds a missing one from a
 * Curator client that the framework manager supplies for the key's connection string. shutdown and
 * shutdownAll remove started sources from the cache, close them and then ask the framework manager
 * to shut down that connection string. A source whose start fails is never cached, and the failure
 * reaches the caller as a property exception.
 */
package com.garnorio.core.properties.configuration.zookeeper;

import com.garnorio.core.properties.PropertyExceptionHandler;
import com.garnorio.core.properties.PropertyMessages;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.netflix.config.source.ZooKeeperConfigurationSource;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperConfigurationSourceManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final CuratorFrameworkManager curatorFrameworkManager;

    private final PropertyExceptionHandler propertyExceptionHandler;

    /**
     * Keyed by connection string and root path together. Entries are put only in
     * createStartAndCache and are removed by invalidate when a source is rebuilt or shut down.
     */
    private final Cache<ZooKeeperConfigurationKey, ZooKeeperStatefulConfigurationSource> zooKeeperStatefulConfigurationSourceCache;

    public ZooKeeperConfigurationSourceManager(final CuratorFrameworkManager curatorFrameworkManager,
            final PropertyExceptionHandler propertyExceptionHandler) {
        Preconditions.checkArgument(curatorFrameworkManager != null, "Curator framework manager must be initialized.");
        Preconditions.checkArgument(propertyExceptionHandler != null, "Property exception handler must be initialized.");
        this.curatorFrameworkManager = curatorFrameworkManager;
        this.propertyExceptionHandler = propertyExceptionHandler;
        // No size cap: a source may still be in use, so each one stays cached until shutdownAll
        // stops it. The concurrency level only tunes internal lock striping.
        zooKeeperStatefulConfigurationSourceCache = CacheBuilder.newBuilder().concurrencyLevel(64).build();
    }

    /**
     * Guava reports an approximate entry count, and it counts every cached entry whatever its
     * started state.
     */
    public long numberOfZooKeeperConfigurationSources() {
        return zooKeeperStatefulConfigurationSourceCache.size();
    }

    /**
     * True for any cached entry, even one that is no longer started. Unlike initialize, it never
     * creates or starts anything.
     */
    public boolean isPresent(final ZooKeeperConfigurationKey zooKeeperConfigurationKey) {
        Preconditions.checkArgument(zooKeeperConfigurationKey != null, "ZooKeeper configuration key must be initialized.");
        final ZooKeeperStatefulConfigurationSource zooKeeperStatefulConfigurationSource = zooKeeperStatefulConfigurationSourceCache.getIfPresent(zooKeeperConfigurationKey);
        return zooKeeperStatefulConfigurationSource != null;
    }

    /**
     * Returns a started source for the key, creating and starting one when needed. Two calls with
     * an equal key return the same instance as long as that instance is still started.
     */
    public ZooKeeperStatefulConfigurationSource initialize(final ZooKeeperConfigurationKey zooKeeperConfigurationKey) {
        Preconditions.checkArgument(zooKeeperConfigurationKey != null, "ZooKeeper configuration key must be initialized.");
        return manageCreateStartAndCache(zooKeeperConfigurationKey);
    }

    /**
     * The result is present whenever the key had a cached source, even an unstarted one that was
     * left in the cache and not stopped. It is absent only when nothing was cached.
     */
    public Optional<ZooKeeperConfigurationSource> shutdown(final ZooKeeperConfigurationKey zooKeeperConfigurationKey) {
        Preconditions.checkArgument(zooKeeperConfigurationKey != null, "ZooKeeper configuration key must be initialized.");
        logger.info("Attempting to shutdown all ZooKeeper configuration source: {}", zooKeeperConfigurationKey);
        final ZooKeeperConfigurationSource zooKeeperConfigurationSource = manageInvalidateAndStop(zooKeeperConfigurationKey);
        return Optional.fromNullable(zooKeeperConfigurationSource);
    }

    /**
     * Each shutdown call removes its key from the cache while the loop walks the cache's live map
     * view. The list holds every source that shutdown returned, including unstarted ones that stay
     * cached, and an empty cache gives an empty list.
     */
    public List<ZooKeeperConfigurationSource> shutdownAll() {
        logger.info("Attempting to shutdown all ZooKeeper configuration sources.");
        final List<ZooKeeperConfigurationSource> zooKeeperConfigurationSourceList = Lists.newArrayList();
        final ConcurrentMap<ZooKeeperConfigurationKey, ZooKeeperStatefulConfigurationSource> zooKeeperStatefulConfigurationSourceMap = zooKeeperStatefulConfigurationSourceCache.asMap();
        final Set<Map.Entry<ZooKeeperConfigurationKey, ZooKeeperStatefulConfigurationSource>> entrySet = zooKeeperStatefulConfigurationSourceMap.entrySet();
        for (final Map.Entry<ZooKeeperConfigurationKey, ZooKeeperStatefulConfigurationSource> entry : entrySet) {
            final ZooKeeperConfigurationKey zooKeeperConfigurationKey = entry.getKey();
            final Optional<ZooKeeperConfigurationSource> optionalZooKeeperConfigurationSource = shutdown(zooKeeperConfigurationKey);
            if (optionalZooKeeperConfigurationSource.isPresent()) {
                final ZooKeeperConfigurationSource zooKeeperConfigurationSource = optionalZooKeeperConfigurationSource.get();
                zooKeeperConfigurationSourceList.add(zooKeeperConfigurationSource);
            }
        }
        return zooKeeperConfigurationSourceList;
    }

    /**
     * Check and create run under this manager's lock, so two threads initializing the same key at
     * once share one created and started source.
     */
    private synchronized ZooKeeperStatefulConfigurationSource manageCreateStartAndCache(final ZooKeeperConfigurationKey zooKeeperConfigurationKey) {
        // Example: if the cached source's isStarted is false, that entry is dropped and a fresh
        // source is built and started under the same key. A started source is returned as it is.
        ZooKeeperStatefulConfigurationSource zooKeeperStatefulConfigurationSource = zooKeeperStatefulConfigurationSourceCache.getIfPresent(zooKeeperConfigurationKey);
        if (zooKeeperStatefulConfigurationSource != null) {
            if (!zooKeeperStatefulConfigurationSource.isStarted()) {
                // Invalidating before the rebuild means the old entry is gone even if the new
                // start throws.
                zooKeeperStatefulConfigurationSourceCache.invalidate(zooKeeperConfigurationKey);
                zooKeeperStatefulConfigurationSource = createStartAndCache(zooKeeperConfigurationKey);
            }
        } else {
            zooKeeperStatefulConfigurationSource = createStartAndCache(zooKeeperConfigurationKey);
        }
        return zooKeeperStatefulConfigurationSource;
    }

    /**
     * Only a started source is removed and stopped. The cached source is returned either way, and
     * null is returned when the key has no entry.
     */
    private ZooKeeperStatefulConfigurationSource manageInvalidateAndStop(final ZooKeeperConfigurationKey zooKeeperConfigurationKey) {
        final ZooKeeperStatefulConfigurationSource zooKeeperStatefulConfigurationSource = zooKeeperStatefulConfigurationSourceCache.getIfPresent(zooKeeperConfigurationKey);
        if (zooKeeperStatefulConfigurationSource != null) {
            if (zooKeeperStatefulConfigurationSource.isStarted()) {
                // Because the entry is removed first, an initialize that runs after this point
                // builds a new source instead of getting the one being closed.
                zooKeeperStatefulConfigurationSourceCache.invalidate(zooKeeperConfigurationKey);
                stop(zooKeeperConfigurationKey, zooKeeperStatefulConfigurationSource);
            }
        }
        return zooKeeperStatefulConfigurationSource;
    }

    private ZooKeeperStatefulConfigurationSource createStartAndCache(final ZooKeeperConfigurationKey zooKeeperConfigurationKey) {
        final ZooKeeperStatefulConfigurationSource zooKeeperStatefulConfigurationSource = create(zooKeeperConfigurationKey);
        // Start runs before put, so a source whose start throws is never cached, and the exception
        // reaches the caller of initialize.
        start(zooKeeperConfigurationKey, zooKeeperStatefulConfigurationSource);
        zooKeeperStatefulConfigurationSourceCache.put(zooKeeperConfigurationKey, zooKeeperStatefulConfigurationSource);
        return zooKeeperStatefulConfigurationSource;
    }

    private ZooKeeperStatefulConfigurationSource create(final ZooKeeperConfigurationKey zooKeeperConfigurationKey) {
        logger.info("Attempting to build ZooKeeper stateful configuration source [ZooKeeper configuration key: {}]", zooKeeperConfigurationKey);
        final String connectionString = zooKeeperConfigurationKey.getConnectionString();
        // The framework manager is asked for a client by connection string alone. stop later
        // passes the same string to the manager's shutdown.
        final CuratorFramework curatorFramework = curatorFrameworkManager.initialize(connectionString);
        final String configRootPath = zooKeeperConfigurationKey.getConfigRootPath();
        final ZooKeeperStatefulConfigurationSource zooKeeperStatefulConfigurationSource = new ZooKeeperStatefulConfigurationSource(curatorFramework, configRootPath, propertyExceptionHandler);
        logger.info("Successfully built ZooKeeper stateful configuration source [ZooKeeper configuration key: {}]", zooKeeperConfigurationKey);
        return zooKeeperStatefulConfigurationSource;
    }

    private void start(final ZooKeeperConfigurationKey zooKeeperConfigurationKey, final ZooKeeperStatefulConfigurationSource zooKeeperStatefulConfigurationSource) {
        logger.info("Attempting to start ZooKeeper stateful configuration source [ZooKeeper configuration key: {}]", zooKeeperConfigurationKey);
        try {
            zooKeeperStatefulConfigurationSource.start();
        } catch (final Exception e) {
            final String connectionString = zooKeeperConfigurationKey.getConnectionString();
            final String configRootPath = zooKeeperConfigurationKey.getConfigRootPath();
            throw propertyExceptionHandler.createPropertyException(e, PropertyMessages.ZOOKEEPER_CONFIGURATION_SOURCE_CANNOT_START, connectionString, configRootPath);
        }
        logger.info("Successfully started ZooKeeper stateful configuration source [ZooKeeper configuration key: {}]", zooKeeperConfigurationKey);
    }

    private void stop(final ZooKeeperConfigurationKey zooKeeperConfigurationKey, final ZooKeeperStatefulConfigurationSource zooKeeperStatefulConfigurationSource) {
        logger.info("Attempting to stop ZooKeeper stateful configuration source [ZooKeeper configuration key: {}]", zooKeeperConfigurationKey);
        // The source is closed before the manager shuts down the client for its connection string.
        zooKeeperStatefulConfigurationSource.close();
        final String connectionString = zooKeeperConfigurationKey.getConnectionString();
        curatorFrameworkManager.shutdown(connectionString);
        logger.info("Successfully stopped ZooKeeper stateful configuration source [ZooKeeper configuration key: {}]", zooKeeperConfigurationKey);
    }

}

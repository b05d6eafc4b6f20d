/*
 * Builds property configurations backed by ZooKeeper when the Spring environment supplies both a
 * connection string and a config root path. The connection string comes from a fixed property name
 * and the root path from the property name given to the constructor. Together they form the key
 * for the source manager, which returns a shared started source. Each call wraps that source in a
 * new DynamicWatchedConfiguration and container. When either value is blank, the result is absent
 * and two warnings are logged.
 */
package com.garnorio.core.properties.configuration.zookeeper;

import com.garnorio.core.properties.configuration.PropertyConfiguration;
import com.garnorio.core.properties.configuration.PropertyConfigurationContainer;
import com.garnorio.core.properties.configuration.spring.SpringEnvironmentManager;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.netflix.config.DynamicWatchedConfiguration;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperPropertyConfigurationFactory implements IZooKeeperPropertyConfigurationFactory {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final SpringEnvironmentManager springEnvironmentManager;

    private final ZooKeeperConfigurationSourceManager zooKeeperConfigurationSourceManager;

    /**
     * Holds the name of the environment property for the root path, not the path itself. It is
     * looked up on every createForZooKeeper call.
     */
    private final String zooKeeperConfigRootPathProperty;

    public ZooKeeperPropertyConfigurationFactory(final SpringEnvironmentManager springEnvironmentManager,
            final ZooKeeperConfigurationSourceManager zooKeeperConfigurationSourceManager, final String zooKeeperConfigRootPathProperty) {
        Preconditions.checkArgument(springEnvironmentManager != null, "Spring environment manager must be initialized.");
        Preconditions.checkArgument(zooKeeperConfigurationSourceManager != null, "ZooKeeper configuration source manager must be initialized.");
        // A blank name throws IllegalArgumentException with no message, unlike the other checks.
        Preconditions.checkArgument(StringUtils.isNotBlank(zooKeeperConfigRootPathProperty));
        this.springEnvironmentManager = springEnvironmentManager;
        this.zooKeeperConfigurationSourceManager = zooKeeperConfigurationSourceManager;
        this.zooKeeperConfigRootPathProperty = zooKeeperConfigRootPathProperty;
    }

    @Override
    public Optional<PropertyConfiguration> create(final String configurationName) {
        final Optional<ZooKeeperPropertyConfiguration> optionalZooKeeperPropertyConfiguration = createForZooKeeper(configurationName);
        if (optionalZooKeeperPropertyConfiguration.isPresent()) {
            final ZooKeeperPropertyConfiguration zooKeeperPropertyConfiguration = optionalZooKeeperPropertyConfiguration.get();
            final AbstractConfiguration abstractConfiguration = zooKeeperPropertyConfiguration.getAbstractConfiguration();
            final PropertyConfiguration propertyConfiguration = new PropertyConfigurationContainer(abstractConfiguration, configurationName);
            return Optional.of(propertyConfiguration);
        }
        return Optional.absent();
    }

    @Override
    public Optional<ZooKeeperPropertyConfiguration> createForZooKeeper(final String configurationName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(configurationName), "Configuration name must not be blank.");
        ZooKeeperPropertyConfiguration zooKeeperPropertyConfiguration = null;
        final String connectionString = springEnvironmentManager.getProperty("blackduck.hub.zookeeper.connection.string");
        final String configRootPath = springEnvironmentManager.getProperty(zooKeeperConfigRootPathProperty);
        // Example: if the connection string is set but the root path is blank or unset, control
        // falls to the warning branch and the result is absent. Both values must be non-blank.
        if (StringUtils.isNotBlank(connectionString) && StringUtils.isNotBlank(configRootPath)) {
            logger.info("Attempting to create ZooKeeper property configuration [Connection string: {} | Config root path: {}].", connectionString, configRootPath);
            final ZooKeeperConfigurationKey zooKeeperConfigurationKey = new ZooKeeperConfigurationKey(connectionString, configRootPath);
            // The manager returns its started source for an equal key, so repeated calls share one
            // source while each call gets its own watched configuration.
            final ZooKeeperStatefulConfigurationSource zooKeeperStatefulConfigurationSource = zooKeeperConfigurationSourceManager.initialize(zooKeeperConfigurationKey);
            final DynamicWatchedConfiguration dynamicWatchedConfiguration = new DynamicWatchedConfiguration(zooKeeperStatefulConfigurationSource);
            zooKeeperPropertyConfiguration = new ZooKeeperPropertyConfigurationContainer(dynamicWatchedConfiguration, configurationName, zooKeeperStatefulConfigurationSource);
            logger.info("Successfully created ZooKeeper property configuration [Connection string: {} | Config root path: {}].", connectionString, configRootPath);
        } else {
            logger.warn("ZooKeeper property configuration will not be created because the " + "connection string and/or config root path are not configured.");
            logger.warn("blackduck.hub.zookeeper.connection.string and " + zooKeeperConfigRootPathProperty + " both need to be set.");
        }
        // The variable stays null only on the warning path, and fromNullable turns that into
        // absent.
        return Optional.fromNullable(zooKeeperPropertyConfiguration);
    }

}

/*
 * Builds the layered property system for the application context. A
 * DynamicPropertyConfigurationManager is filled with Spring environment, system,
 * registration-metadata and up to three ZooKeeper-backed configurations, and a
 * DynamicPropertyManager bean is then created for callers to read values through. Because the
 * class is a Spring @Configuration, calls between its @Bean methods return the container's single
 * instance. So the Spring environment manager, the ZooKeeper source manager and the shared
 * ZooKeeper configuration are each built once and reused by every method that asks for them. The
 * protected create helpers are plain methods, so each call to one builds a new configuration.
 */
package com.garnorio.core.config;

import com.garnorio.core.exception.BlackDuckServerException;
import com.garnorio.core.message.IMessageLookup;
import com.garnorio.core.properties.DynamicPropertyManager;
import com.garnorio.core.properties.IPropertyConfigurationFactory;
import com.garnorio.core.properties.PropertyExceptionHandler;
import com.garnorio.core.properties.api.PropertyManager;
import com.garnorio.core.properties.configuration.DynamicPropertyConfigurationManager;
import com.garnorio.core.properties.configuration.PropertyConfiguration;
import com.garnorio.core.properties.configuration.PropertyConfigurationName;
import com.garnorio.core.properties.configuration.spring.SpringEnvironmentManager;
import com.garnorio.core.properties.configuration.spring.SpringPropertyConfiguration;
import com.garnorio.core.properties.configuration.spring.SpringPropertyConfigurationFactory;
import com.garnorio.core.properties.configuration.system.SystemPropertyConfigurationFactory;
import com.garnorio.core.properties.configuration.writeable.SingleValueConfigurationSource;
import com.garnorio.core.properties.configuration.writeable.SingleValuePropertyConfigurationFactory;
import com.garnorio.core.properties.configuration.zookeeper.CuratorFrameworkManager;
import com.garnorio.core.properties.configuration.zookeeper.IZooKeeperPropertyConfigurationFactory;
import com.garnorio.core.properties.configuration.zookeeper.ZooKeeperConfigurationSourceManager;
import com.garnorio.core.properties.configuration.zookeeper.ZooKeeperNoOpPropertySource;
import com.garnorio.core.properties.configuration.zookeeper.ZooKeeperPropertyConfiguration;
import com.garnorio.core.properties.configuration.zookeeper.ZooKeeperPropertyConfigurationFactory;
import com.garnorio.core.properties.configuration.zookeeper.api.IZooKeeperPropertySource;
import com.google.common.base.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.env.Environment;

@Configuration
public class CorePropertiesConfig {
    private static final String DYNAMIC_PROPERTY_CONFIGURATION_MANAGER_NAME = "dynamicPropertyConfigurationManager";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Passed to springEnvironmentManager and curatorFrameworkManager, so every layer built here
     * reads from this one environment.
     */
    @Autowired
    private Environment environment;

    @Autowired
    private IMessageLookup messageLookup;

    public CorePropertiesConfig() {
	ConfigUtil.logConfig(this);
    }

    /**
     * Supplies the base PropertyManager bean to be used to interact with the Spring environment carrying property values from various
     * sources. Use Spring to inject this bean to access property values.
     */
    @Bean
    @DependsOn(DYNAMIC_PROPERTY_CONFIGURATION_MANAGER_NAME)
    public PropertyManager dynamicPropertyManager() {
	// The @DependsOn above is the only link to the configuration manager in this method. It makes
	// Spring create that bean, with all its sources added, before this one, because the manager is
	// not passed in.
	ConversionService conversionService = new DefaultConversionService();
	// propertyExceptionHandler() goes through the container, so this is the same handler instance
	// that zooKeeperConfigurationSourceManager receives.
	return new DynamicPropertyManager(conversionService, propertyExceptionHandler());
    }

    @Bean
    public PropertyExceptionHandler propertyExceptionHandler() {
	return new PropertyExceptionHandler(messageLookup);
    }

    @Bean(name = DYNAMIC_PROPERTY_CONFIGURATION_MANAGER_NAME)
    public DynamicPropertyConfigurationManager dynamicPropertyConfigurationManager() {
	// Each source below is added at the front after the previous one. When the method returns, the
	// shared ZooKeeper layer is first and the Spring layer is last, with absent ZooKeeper layers
	// simply left out.
	DynamicPropertyConfigurationManager dynamicPropertyConfigurationManager = new DynamicPropertyConfigurationManager();

	// Order of property configurations added here will determine the priority order that configured property values from each source
	// will override one another.

	PropertyConfiguration springPropertyConfiguration = createSpringPropertyConfiguration();
	dynamicPropertyConfigurationManager.addConfigurationAtFront(springPropertyConfiguration);

	PropertyConfiguration systemPropertyConfiguration = createSystemPropertyConfiguration();
	dynamicPropertyConfigurationManager.addConfigurationAtFront(systemPropertyConfiguration);

	PropertyConfiguration registrationMetadataPropertyConfiguration = createRegistrationMetadataPropertyConfiguration();
	dynamicPropertyConfigurationManager.addConfigurationAtFront(registrationMetadataPropertyConfiguration);

	// The root and node-specific ZooKeeper layers are built directly through
	// createZooKeeperPropertyConfiguration, so they are not beans. When the factory returns
	// absent, that layer is skipped and creation continues.
	Optional<ZooKeeperPropertyConfiguration> zooKeeperPropertyConfiguration = createZooKeeperPropertyConfiguration(
		"blackduck.hub.zookeeper.config.root.path",
		PropertyConfigurationName.ZOOKEEPER.getName());
	if (zooKeeperPropertyConfiguration.isPresent()) {
	    dynamicPropertyConfigurationManager.addConfigurationAtFront(zooKeeperPropertyConfiguration.get());
	}

	Optional<ZooKeeperPropertyConfiguration> zooKeeperNodeSpecificPropertyConfiguration = createZooKeeperPropertyConfiguration(
		"blackduck.hub.zookeeper.node.specific.config.root.path",
		PropertyConfigurationName.ZOOKEEPER_NODE_SPECIFIC.getName());
	if (zooKeeperNodeSpecificPropertyConfiguration.isPresent()) {
	    dynamicPropertyConfigurationManager.addConfigurationAtFront(zooKeeperNodeSpecificPropertyConfiguration.get());
	}

	// The shared layer comes from its @Bean method instead. The instance added here is therefore
	// the same one whose stateful source sharedZooKeeperPropertySource exposes.
	Optional<ZooKeeperPropertyConfiguration> zooKeeperSharedPropertyConfiguration = zooKeeperSharedPropertyConfiguration();
	if (zooKeeperSharedPropertyConfiguration.isPresent()) {
	    dynamicPropertyConfigurationManager.addConfigurationAtFront(zooKeeperSharedPropertyConfiguration.get());
	}

	return dynamicPropertyConfigurationManager;
    }

    @Bean
    public SpringEnvironmentManager springEnvironmentManager() {
	SpringEnvironmentManager springEnvironmentManager = new SpringEnvironmentManager();
	// Initialized once with the injected environment. Because the other methods call
	// springEnvironmentManager() through the container, every factory built in this class receives
	// this same initialized instance.
	springEnvironmentManager.initialize(environment);
	return springEnvironmentManager;
    }

    @Bean
    public SpringPropertyConfiguration springPropertyConfiguration() {
	return new SpringPropertyConfiguration(springEnvironmentManager());
    }

    @Bean
    public SingleValueConfigurationSource singleValueConfigurationSource() {
	return new SingleValueConfigurationSource("blackduck.hub.registration.metadata");
    }

    @Bean
    public Optional<ZooKeeperPropertyConfiguration> zooKeeperSharedPropertyConfiguration() {
	return createZooKeeperPropertyConfiguration("blackduck.hub.zookeeper.shared.config.root.path",
		PropertyConfigurationName.ZOOKEEPER_SHARED.getName());
    }

    @Bean
    public IZooKeeperPropertySource sharedZooKeeperPropertySource() {
	IZooKeeperPropertySource zooKeeperPropertySource = null;

	Optional<ZooKeeperPropertyConfiguration> optionalZooKeeperPropertyConfiguration = zooKeeperSharedPropertyConfiguration();
	// Dependents always get a non-null source: the shared configuration's stateful source when
	// that configuration is present, otherwise a no-op source after a warning.
	if (optionalZooKeeperPropertyConfiguration.isPresent()) {
	    ZooKeeperPropertyConfiguration zooKeeperPropertyConfiguration = optionalZooKeeperPropertyConfiguration.get();
	    zooKeeperPropertySource = zooKeeperPropertyConfiguration.getZooKeeperStatefulConfigurationSource();
	} else {
	    logger.warn("Initializing ZooKeeper no-op property source because the ZooKeeper shared property source properties are not defined.");
	    zooKeeperPropertySource = new ZooKeeperNoOpPropertySource();
	}
	return zooKeeperPropertySource;
    }

    @Bean
    public ZooKeeperConfigurationSourceManager zooKeeperConfigurationSourceManager() {
	// Shares the Curator manager and exception handler singletons. Every ZooKeeper configuration
	// built through createZooKeeperPropertyConfiguration uses this one source manager.
	return new ZooKeeperConfigurationSourceManager(curatorFrameworkManager(), propertyExceptionHandler());
    }

    @Bean
    public CuratorFrameworkManager curatorFrameworkManager() {
	return new CuratorFrameworkManager(environment);
    }

    protected PropertyConfiguration createSpringPropertyConfiguration() {
	// Unlike the ZooKeeper layers, this layer is required. An absent result throws
	// BlackDuckServerException, which fails creation of the configuration manager bean.
	IPropertyConfigurationFactory propertyConfigurationFactory = new SpringPropertyConfigurationFactory(springPropertyConfiguration(),
		springEnvironmentManager());
	String configurationName = PropertyConfigurationName.SYSTEM.getName();
	Optional<PropertyConfiguration> propertyConfiguration = propertyConfigurationFactory.create(configurationName);
	if (!propertyConfiguration.isPresent()) {
	    throw new BlackDuckServerException("Spring property configuration should be present.");
	}
	return propertyConfiguration.get();
    }

    protected PropertyConfiguration createSystemPropertyConfiguration() {
	// Same required-layer rule as the Spring layer. The factory receives the poller name given
	// here and the shared environment manager.
	IPropertyConfigurationFactory propertyConfigurationFactory = new SystemPropertyConfigurationFactory(
		"SystemPropertyConfigurationPoller", springEnvironmentManager());
	String configurationName = PropertyConfigurationName.SYSTEM.getName();
	Optional<PropertyConfiguration> propertyConfiguration = propertyConfigurationFactory.create(configurationName);
	if (!propertyConfiguration.isPresent()) {
	    throw new BlackDuckServerException("System property configuration should be present.");
	}
	return propertyConfiguration.get();
    }

    protected PropertyConfiguration createRegistrationMetadataPropertyConfiguration() {
	// The factory wraps the singleValueConfigurationSource bean, so the value held by that bean is
	// what this layer serves; an absent result throws like the other required layers.
	IPropertyConfigurationFactory propertyConfigurationFactory = new SingleValuePropertyConfigurationFactory(singleValueConfigurationSource());
	String configurationName = PropertyConfigurationName.REGISTRATION_METADATA.getName();
	Optional<PropertyConfiguration> propertyConfiguration = propertyConfigurationFactory.create(configurationName);
	if (!propertyConfiguration.isPresent()) {
	    throw new BlackDuckServerException("Registration metadata property configuration should be present.");
	}
	return propertyConfiguration.get();
    }

    protected Optional<ZooKeeperPropertyConfiguration> createZooKeeperPropertyConfiguration(String zooKeeperConfigRootPath,
	    String configurationName) {
	// Builds a fresh factory on each call. The first argument is the property key naming the
	// ZooKeeper root path, for example "blackduck.hub.zookeeper.shared.config.root.path" for the
	// shared layer. The factory, not this method, decides whether the result is present.
	IZooKeeperPropertyConfigurationFactory zooKeeperPropertyConfigurationFactory = new ZooKeeperPropertyConfigurationFactory(
		springEnvironmentManager(), zooKeeperConfigurationSourceManager(), zooKeeperConfigRootPath);
	return zooKeeperPropertyConfigurationFactory.createForZooKeeper(configurationName);
    }
}

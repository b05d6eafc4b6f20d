/*
 * Property configuration that also exposes the ZooKeeper stateful configuration source behind it.
 */
package com.garnorio.core.properties.configuration.zookeeper;

import com.garnorio.core.properties.configuration.PropertyConfiguration;

public interface ZooKeeperPropertyConfiguration extends PropertyConfiguration {

    ZooKeeperStatefulConfigurationSource getZooKeeperStatefulConfigurationSource();

}

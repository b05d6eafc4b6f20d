/*
 * Declares three ZooKeeper property operations, each taking an optional callback descriptor: set a
 * value, set an ephemeral value, or delete a key. Both setters return a String.
 */
package com.garnorio.core.properties.configuration.zookeeper.api;

import com.google.common.base.Optional;

/**
 * Allows the setting and deleting of ZooKeeper properties.
 */
public interface IZooKeeperPropertySource {

	public String setZooKeeperProperty(String key, String value,
			Optional<ZooKeeperPropertyCallback> callBackDescriptor);

	public String setZooKeeperEphemeralProperty(String key, String value,
			Optional<ZooKeeperPropertyCallback> callBackDescriptor);

	public void deleteZooKeeperProperty(String key,
			Optional<ZooKeeperPropertyCallback> callBackDescriptor);

}

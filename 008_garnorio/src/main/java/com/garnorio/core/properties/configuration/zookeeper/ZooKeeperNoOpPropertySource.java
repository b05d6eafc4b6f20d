/*
 * Acts as a ZooKeeper property source that checks its arguments as a real one would and then only
 * logs at debug level. It writes and deletes no values, and it never invokes the callback.
 */
package com.garnorio.core.properties.configuration.zookeeper;

import com.garnorio.core.properties.configuration.zookeeper.api.IZooKeeperPropertySource;
import com.garnorio.core.properties.configuration.zookeeper.api.ZooKeeperPropertyCallback;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperNoOpPropertySource implements IZooKeeperPropertySource {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public String setZooKeeperProperty(final String propertyName, final String propertyValue, final Optional<ZooKeeperPropertyCallback> callback) {
        return setProperty(propertyName, propertyValue, callback);
    }

    @Override
    public String setZooKeeperEphemeralProperty(final String propertyName, final String propertyValue, final Optional<ZooKeeperPropertyCallback> callback) {
        return setProperty(propertyName, propertyValue, callback);
    }

    /**
     * Requires a non-blank name, a non-null value (an empty string passes) and a non-null Optional
     * for the callback, although that Optional may be absent. Each failed check throws
     * IllegalArgumentException. On success it returns the given name unchanged.
     */
    private String setProperty(final String propertyName, final String propertyValue, final Optional<ZooKeeperPropertyCallback> callback) {
        Preconditions.checkArgument(StringUtils.isNotBlank(propertyName), "Property name must not be blank.");
        Preconditions.checkArgument(propertyValue != null, "Property value must be initialized.");
        Preconditions.checkArgument(callback != null, "Callback must be initialized.");
        logger.debug("ZooKeeper property will not be set because the configuration is incomplete [Property name: {} | Property value: {}].", propertyName, propertyValue);
        return propertyName;
    }

    @Override
    public void deleteZooKeeperProperty(final String propertyName, final Optional<ZooKeeperPropertyCallback> callback) {
        Preconditions.checkArgument(StringUtils.isNotBlank(propertyName), "Property name must not be blank.");
        Preconditions.checkArgument(callback != null, "Callback must be initialized.");
        logger.debug("ZooKeeper property will not be delete because the configuration is incomplete [Property name: {}].", propertyName);
    }

}

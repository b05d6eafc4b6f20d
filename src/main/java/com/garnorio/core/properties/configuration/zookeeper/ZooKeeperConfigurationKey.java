package com.garnorio.core.properties.configuration.zookeeper;

import com.google.common.base.Preconditions;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Identifies a configuration by connection string and root path; it is immutable and works as a
 * map key.
 */
public class ZooKeeperConfigurationKey {
    private final String connectionString;

    private final String configRootPath;

    public ZooKeeperConfigurationKey(String connectionString, String configRootPath) {
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionString), "Connection string must not be blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(configRootPath),
                "Configuration root path must not be blank.");

        this.connectionString = connectionString;
        // The path is normalised before storing, so "/cfg/" and "/cfg" give equal keys.
        this.configRootPath = parseConfigRootPath(configRootPath);
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getConfigRootPath() {
        return configRootPath;
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionString, configRootPath);
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }

        if (null == otherObject || getClass() != otherObject.getClass()) {
            return false;
        }

        ZooKeeperConfigurationKey otherZooKeeperConfigurationKey = ZooKeeperConfigurationKey.class
                .cast(otherObject);

        return Objects.equals(connectionString, otherZooKeeperConfigurationKey.getConnectionString())
                && Objects.equals(configRootPath, otherZooKeeperConfigurationKey.getConfigRootPath());
    }

    @Override
    public String toString() {
        return com.google.common.base.Objects.toStringHelper(this)
                .omitNullValues()
                .add("Connection string", connectionString)
                .add("Configuration root path", configRootPath)
                .toString();
    }

    /**
     * Handles trailing separator (only on non-root path) for the specified source configuration root path.
     *
     * @param sourceConfigRootPath
     *            Source configuration root path
     * @return adjusted source configuration root path
     */
    private String parseConfigRootPath(String sourceConfigRootPath) {
        String result = sourceConfigRootPath;

        int length = result.length();
        // Only one trailing separator is stripped, and a lone root path such as "/" is kept. The
        // separator is always "/", as ZooKeeper paths use it on every platform.
        if (length > 1 && result.endsWith("/")) {
            result = result.substring(0, length - 1);
        }

        return result;
    }

}

/*
 * Pairs a property configuration container with a ZooKeeper stateful configuration source, so
 * callers can reach both the configuration and the source. Equality, hashing and the string form
 * each extend the parent's with that source.
 */
package com.garnorio.core.properties.configuration.zookeeper;

import com.garnorio.core.properties.configuration.PropertyConfigurationContainer;
import com.google.common.base.Preconditions;

import java.util.Objects;

import org.apache.commons.configuration.AbstractConfiguration;

public class ZooKeeperPropertyConfigurationContainer extends PropertyConfigurationContainer implements ZooKeeperPropertyConfiguration {

    private final ZooKeeperStatefulConfigurationSource zooKeeperStatefulConfigurationSource;

    public ZooKeeperPropertyConfigurationContainer(final AbstractConfiguration abstractConfiguration, final String configurationName,
            final ZooKeeperStatefulConfigurationSource zooKeeperStatefulConfigurationSource) {
        // The super call must come first, so the source is checked only after the parent has taken
        // the configuration and name.
        super(abstractConfiguration, configurationName);
        Preconditions.checkArgument(zooKeeperStatefulConfigurationSource != null, "ZooKeeper stateful configuration source must be initialized.");
        this.zooKeeperStatefulConfigurationSource = zooKeeperStatefulConfigurationSource;
    }

    @Override
    public ZooKeeperStatefulConfigurationSource getZooKeeperStatefulConfigurationSource() {
        return zooKeeperStatefulConfigurationSource;
    }

    @Override
    public int hashCode() {
        final int superHashCode = super.hashCode();
        // Combines the parent's hash with the source's hash, to match equals, which compares both.
        return Objects.hash(superHashCode, zooKeeperStatefulConfigurationSource);
    }

    @Override
    public boolean equals(final Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        // Because classes are compared with getClass, an instance of a subclass never equals an
        // instance of this class, even when every field matches.
        if (null != otherObject && getClass() == otherObject.getClass()) {
            final ZooKeeperPropertyConfigurationContainer otherZooKeeperPropertyConfigurationContainer = (ZooKeeperPropertyConfigurationContainer) otherObject;
            final boolean isSuperEquals = super.equals(otherObject);
            return isSuperEquals && Objects.equals(zooKeeperStatefulConfigurationSource, otherZooKeeperPropertyConfigurationContainer.getZooKeeperStatefulConfigurationSource());
        }
        return false;
    }

    @Override
    public String toString() {
        final String superString = super.toString();
        // omitNullValues never drops the source field, because the constructor rejects null.
        return com.google.common.base.Objects.toStringHelper(this).omitNullValues().addValue(superString)
                .add("ZooKeeper stateful configuration source", zooKeeperStatefulConfigurationSource).toString();
    }

}

/*
 * Wraps Curator's framework builder behind fluent setters and checks the required settings before
 * any framework is built. Callers start from generateBuilder, assign a connection string, timeouts
 * and retry policy in any order, then call build, which runs verifyProperties and fails with
 * IllegalArgumentException on a bad setting.
 */
package com.garnorio.core.properties.configuration.zookeeper;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;

/**
 * Utility class for generating a Curator framework using the default values associated with the builder object for
 * values not specifically set.
 */
public final class CuratorFrameworkBuilder {
    /**
     * Reassigned by each setter with the builder that Curator returns, so every setting lands on
     * the builder used by build.
     */
    private CuratorFrameworkFactory.Builder builder;

    /**
     * Private so that instances come only from generateBuilder.
     */
    private CuratorFrameworkBuilder(CuratorFrameworkFactory.Builder builder) {
        this.builder = builder;
    }

    public static CuratorFrameworkBuilder generateBuilder() {
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder();
        return new CuratorFrameworkBuilder(builder);
    }

    public CuratorFrameworkBuilder assignConnectionString(String connectionString) {
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionString), "Connection string must be initialized.");

        // Blank strings are rejected above, before they reach Curator's builder.
        builder = builder.connectString(connectionString);
        return this;
    }

    public CuratorFrameworkBuilder assignConnectionTimeoutMs(int connectionTimeoutMs) {
        builder = builder.connectionTimeoutMs(connectionTimeoutMs);
        return this;
    }

    public CuratorFrameworkBuilder assignRetryPolicy(RetryPolicy retryPolicy) {
        builder = builder.retryPolicy(retryPolicy);
        return this;
    }

    public CuratorFrameworkBuilder assignSessionTimeoutMs(int sessionTimeoutMs) {
        builder = builder.sessionTimeoutMs(sessionTimeoutMs);
        return this;
    }

    /**
     * Build a curator framework and verify parameters when doing so.
     *
     * @return the built curator framework
     */
    public CuratorFramework build() {
        // Verification runs first, so an invalid setup throws before Curator creates any client.
        verifyProperties();
        return builder.build();
    }

    /**
     * Verifies that all properties are correct.
     */
    public void verifyProperties() {
        // A connection string counts as provided only once assignConnectionString has run, because
        // the check reads the ensemble provider that Curator's builder sets from it.
        Preconditions.checkArgument(builder.getEnsembleProvider() != null, "The connection string must be provided.");
        // Zero or a negative value fails here, for example a timeout property configured as 0.
        Preconditions.checkArgument(builder.getConnectionTimeoutMs() > 0,
                "Connection timeout value in milliseconds must be greater than 0.");
        Preconditions.checkArgument(builder.getSessionTimeoutMs() > 0,
                "Session timeout value in milliseconds must be greater than 0.");
        Preconditions.checkArgument(builder.getRetryPolicy() != null, "Retry policy must be initialized.");
    }
}

/*
 * Stores configuration properties as ZooKeeper nodes under one root path through Curator, while
 * the inherited Archaius source loads them back. Each property name becomes a child node of the
 * root, and that node holds the UTF-8 bytes of the value. Persistent sets and public deletes run
 * in the background and report through an inner BackgroundCallback. That callback turns a create
 * that finds the node already present into a set-data, then fills in and runs the caller's
 * optional callback. Ephemeral sets run synchronously as a delete of any old node followed by a
 * create. The public set and delete methods lock on the instance, and a shared flag keeps start
 * and close from running twice.
 */
package com.garnorio.core.properties.configuration.zookeeper;

import com.garnorio.core.properties.PropertyExceptionHandler;
import com.garnorio.core.properties.PropertyMessages;
import com.garnorio.core.properties.api.PropertyException;
import com.garnorio.core.properties.configuration.zookeeper.api.IZooKeeperPropertySource;
import com.garnorio.core.properties.configuration.zookeeper.api.ZooKeeperPropertyCallback;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.netflix.config.source.ZooKeeperConfigurationSource;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundCallback;
import org.apache.curator.framework.api.CreateBuilder;
import org.apache.curator.framework.api.CuratorEvent;
import org.apache.curator.framework.api.CuratorEventType;
import org.apache.curator.framework.api.DeleteBuilder;
import org.apache.curator.framework.api.SetDataBuilder;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the write side to the base source: the Curator client and root path go to the base
 * constructor and are also kept here for writes.
 */
public class ZooKeeperStatefulConfigurationSource extends ZooKeeperConfigurationSource implements
        IZooKeeperPropertySource {

    /** The default character set that's used to store properties in ZooKeeper */
    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    // CHECKSTYLE:OFF
    private final CuratorFramework curatorFramework;
    private final String configRootPath;
    private final PropertyExceptionHandler propertyExceptionHandler;
    /**
     * Set by start and cleared by close through compare-and-set, so only one start reaches the
     * base until a close runs.
     */
    private volatile AtomicBoolean started = new AtomicBoolean(false);

    // CHECKSTYLE:ON

    /**
     * Constructs a {@link ZooKeeperStatefulConfigurationSource} using the given parameters.
     * 
     * @param curatorFramework
     *            Manages the ZooKeeper connection
     * @param configRootPath
     *            The ZooKeeper path that contains the properties
     * @param propertyExceptionHandler
     *            Handles property exceptions thrown from this implementation of {@link IZooKeeperPropertySource}
     */
    public ZooKeeperStatefulConfigurationSource(CuratorFramework curatorFramework, String configRootPath,
            PropertyExceptionHandler propertyExceptionHandler) {
        // Java requires the base constructor to run first, so it receives the arguments before the
        // checks below run.
        super(curatorFramework, configRootPath);

        Preconditions.checkArgument(curatorFramework != null, "Curator framework must be initialized.");
        Preconditions.checkArgument(StringUtils.isNotBlank(configRootPath), "Config root path must not be blank.");
        Preconditions.checkArgument(propertyExceptionHandler != null, "Property exception handler must be initialized.");

        this.curatorFramework = curatorFramework;
        this.configRootPath = configRootPath;
        this.propertyExceptionHandler = propertyExceptionHandler;
    }

    /**
     * Starts the ZooKeeper configuration source, establishes the ZooKeeper connection, and loads the properties.
     */
    @Override
    public void start() throws Exception {
        // A second start finds the flag already true, fails the swap and returns without starting
        // the base again.
        if (started.compareAndSet(false, true)) {
            super.start();
        }
    }

    @Override
    public void close() {
        // A close before any start, or a second close, finds the flag false and does nothing;
        // after a close, a new start is allowed.
        if (started.compareAndSet(true, false)) {
            super.close();
        }
    }

    /**
     * Determines if the ZooKeeper configuration source is able to manage properties.
     * 
     * @return True if started, false if not started.
     */
    public boolean isStarted() {
        // Reflects only this flag, not the state of the Curator client; deletes check the client
        // state separately.
        return started.get();
    }

    @Override
    public final String setZooKeeperProperty(String propertyName, String propertyValue,
            Optional<ZooKeeperPropertyCallback> callback) {
        // A value may be empty but not null; the Optional itself must be non-null, though it may
        // be absent.
        Preconditions.checkArgument(StringUtils.isNotBlank(propertyName), "Property name must not be blank.");
        Preconditions.checkArgument(propertyValue != null, "Property value must be initialized.");
        Preconditions.checkArgument(callback != null, "Callback must be initialized.");

        String createdPath;
        synchronized (this) {
            // The create runs in the background, so the lock covers only issuing the request. The
            // path is returned before ZooKeeper confirms anything, and the outcome, including any
            // fallback to an update, reaches the caller only through the callback.
            createdPath = createZooKeeperProperty(propertyName, propertyValue, false, callback);
        }

        return createdPath;
    }

    @Override
    public String setZooKeeperEphemeralProperty(String propertyName, String propertyValue,
            Optional<ZooKeeperPropertyCallback> callback) {
        Preconditions.checkArgument(StringUtils.isNotBlank(propertyName), "Property name must not be blank.");
        Preconditions.checkArgument(propertyValue != null, "Property value must be initialized.");
        Preconditions.checkArgument(callback != null, "Callback must be initialized.");

        String createdPath;
        synchronized (this) {
            try {
                // Removes any earlier node at the path, since a create on an existing node would
                // fail. This delete is synchronous, so the create below waits for it. The callback
                // is not used on this branch, and the nested lock on this instance is reentrant.
                deleteZooKeeperProperty(propertyName, true, callback);
            } catch (Exception e) {
                // Unwraps one level, because the failure may arrive wrapped in the property
                // exception built by the delete. A missing node is the normal case on a first set
                // and is only logged.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (!(cause instanceof KeeperException.NoNodeException)) {
                    throw propertyExceptionHandler.createPropertyException(e, propertyName,
                            PropertyMessages.ZOOKEEPER_DELETE_PROPERTY_FAILED, propertyName, e.getMessage());
                } else {
                    logger.debug("Ephemeral node for property {} doesn't exist.", propertyName);
                }
            }
            // The ephemeral create is synchronous and has no background callback, so the caller's
            // callback is not run here; failures come back as a thrown property exception.
            createdPath = createZooKeeperProperty(propertyName, propertyValue, true, callback);
        }

        return createdPath;
    }

    @Override
    public final void deleteZooKeeperProperty(String propertyName, Optional<ZooKeeperPropertyCallback> callback) {
        // Public deletes take the background branch so that their result is reported through the
        // callback.
        deleteZooKeeperProperty(propertyName, false, callback);
    }

    private void deleteZooKeeperProperty(String propertyName, boolean synchronous,
            Optional<ZooKeeperPropertyCallback> callback) {
        Preconditions.checkArgument(StringUtils.isNotBlank(propertyName), "Property name must not be blank.");
        Preconditions.checkArgument(callback != null, "Callback must be initialized.");

        String path = getPathFromPropertyName(propertyName);
        synchronized (this) {
            // When the client is not started, the delete is skipped with no exception and no
            // callback.
            if (CuratorFrameworkState.STARTED == curatorFramework.getState()) {
                DeleteBuilder deleteBuilder = curatorFramework.delete();
                try {
                    if (synchronous) {
                        // The synchronous form throws when the node is missing, and the ephemeral
                        // set looks for that NoNodeException.
                        deleteBuilder.forPath(path);
                    } else {
                        BackgroundCallback backgroundCallback = new ZooKeeperPropertyBackgroundCallback(callback,
                                propertyName, null);
                        // guaranteed has Curator keep retrying the delete after connection
                        // problems. The null value means no value is set on the caller's callback.
                        deleteBuilder.guaranteed().inBackground(backgroundCallback).forPath(path);
                    }
                } catch (Exception e) {
                    logger.debug("Unable to delete ZooKeeper property [Property name: {}].", propertyName, e);
                    throw propertyExceptionHandler.createPropertyException(e, propertyName,
                            PropertyMessages.ZOOKEEPER_DELETE_PROPERTY_FAILED, propertyName, e.getMessage());
                }
            }
        }
    }

    /**
     * Creates the property as a ZooKeeper node.
     * 
     * @param propertyName
     *            The property name
     * @param propertyValue
     *            The property value
     * @param callback
     *            Executes the callback when the event finishes
     * @return The path of the created node
     */
    private String createZooKeeperProperty(String propertyName, String propertyValue, boolean ephemeral,
            Optional<ZooKeeperPropertyCallback> callback) {
        String path = getPathFromPropertyName(propertyName);
        // Encoded as UTF-8 whatever the platform default is; for example, the value "é" is stored
        // as two bytes.
        byte[] data = propertyValue.getBytes(DEFAULT_CHARSET);

        try {
            logger.debug("Attempting to create ZooKeeper property node [Path: {} | Data: {}].", path, data);
            CreateBuilder createBuilder = curatorFramework.create();
            if (ephemeral) {
                // creatingParentsIfNeeded lets the first property also create the root path. The
                // ephemeral node lives only as long as this client's ZooKeeper session.
                createBuilder.creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, data);
            } else {
                BackgroundCallback backgroundCallback = new ZooKeeperPropertyBackgroundCallback(callback, propertyName,
                        propertyValue);

                // Returns once the request is queued. A later NODEEXISTS result is turned into an
                // update by the callback.
                createBuilder.creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT)
                        .inBackground(backgroundCallback).forPath(path, data);
            }
            return path;
        } catch (Exception e) {
            logger.debug("Unable to create ZooKeeper property [Path: {} | Data: {}].", path, data, e);
            // Only failures raised while issuing the request land here and are rethrown as the
            // handler's property exception; background failures arrive in the callback instead.
            throw propertyExceptionHandler.createPropertyException(e, propertyName,
                    PropertyMessages.ZOOKEEPER_CREATE_PROPERTY_FAILED, propertyName, propertyValue, e.getMessage());
        }
    }

    /**
     * Updates the ZooKeeper node based on the given property.
     * 
     * @param propertyName
     *            The name of the property
     * @param propertyValue
     *            The value to which the property will be set
     * @param callback
     *            Handles the execution of the callback
     */
    private String updateZooKeeperProperty(String propertyName, String propertyValue,
            Optional<ZooKeeperPropertyCallback> callback) {
        // Reached only from the callback after a create found the node already present. Without a
        // version, the set-data overwrites whatever data the node holds.
        String path = getPathFromPropertyName(propertyName);
        byte[] data = propertyValue.getBytes(DEFAULT_CHARSET);

        try {
            logger.debug("Attempting to update ZooKeeper property node [Path: {} | Data: {}].", path, data);
            BackgroundCallback backgroundCallback = new ZooKeeperPropertyBackgroundCallback(callback, propertyName,
                    propertyValue);
            SetDataBuilder setDataBuilder = curatorFramework.setData();
            // The SET_DATA result goes to a new callback that wraps the same caller callback, so
            // the caller sees the update result rather than the failed create.
            setDataBuilder.inBackground(backgroundCallback).forPath(path, data);
            return path;
        } catch (Exception e) {
            logger.debug("Unable to update ZooKeeper property [Path: {} | Data: {}].", path, data, e);
            throw propertyExceptionHandler.createPropertyException(e, propertyName,
                    PropertyMessages.ZOOKEEPER_UPDATE_PROPERTY_FAILED, propertyName, propertyValue, e.getMessage());
        }
    }

    /**
     * Use the given property name to build the corresponding ZooKeeper path.
     * 
     * @param propertyName
     *            The name of the property
     * @return A path whose last node corresponds to the property.
     */
    private String getPathFromPropertyName(String propertyName) {
        // Example: root "/config" and name "db.url" give "/config/db.url". A name containing
        // slashes gives a deeper path, whose parents the create builds.
        return configRootPath + "/" + propertyName;
    }

    /**
     * Defines the callback to be executed when a ZooKeeper event has finished.
     */
    private class ZooKeeperPropertyBackgroundCallback implements BackgroundCallback {

        private final Logger logger = LoggerFactory.getLogger(this.getClass());

        // CHECKSTYLE:OFF
        private final Optional<ZooKeeperPropertyCallback> callback;
        private final String propertyName;
        /**
         * Null for deletes, which keeps executeCallback from overwriting the value on the caller's
         * callback.
         */
        private final String propertyValue;

        // CHECKSTYLE:ON

        /**
         * Constructs a background callback
         * 
         * @param callback
         *            Handles the execution of the callback
         */
        public ZooKeeperPropertyBackgroundCallback(Optional<ZooKeeperPropertyCallback> callback, String propertyName,
                String propertyValue) {
            Preconditions.checkArgument(callback != null, "Callback must be initialized.");

            this.callback = callback;
            this.propertyName = propertyName;
            this.propertyValue = propertyValue;
        }

        @Override
        public void processResult(CuratorFramework curatorFramework, CuratorEvent curatorEvent) {
            int resultCode = curatorEvent.getResultCode();
            // Code.get maps the raw number back to its enum constant; for example, 0 gives OK and
            // -110 gives NODEEXISTS.
            KeeperException.Code actualCode = convertResultCode(resultCode);
            logger.debug("Completed ZooKeeper event [Code: {} | Curator event: {}]", actualCode, curatorEvent);

            CuratorEventType curatorEventType = curatorEvent.getType();
            if (CuratorEventType.CREATE == curatorEventType) {
                if (KeeperException.Code.OK == actualCode) {
                    executeCallback(callback, curatorEvent, true);
                } else if (KeeperException.Code.NODEEXISTS == actualCode) {
                    logger.debug("ZooKeeper node creation failed because the node already exists.  Attempting update [Curator event: {}]",
                            curatorEvent);
                    manageUpdate();
                } else {
                    executeCallback(callback, curatorEvent, false);
                }
            } else if (CuratorEventType.SET_DATA == curatorEventType) {
                boolean isPropertyChangeSuccessful = KeeperException.Code.OK == actualCode;
                executeCallback(callback, curatorEvent, isPropertyChangeSuccessful);
            } else if (CuratorEventType.DELETE == curatorEventType) {
                // A missing node counts as success, because after the delete the property is
                // absent either way.
                boolean isPropertyChangeSuccessful = KeeperException.Code.OK == actualCode
                        || KeeperException.Code.NONODE == actualCode;
                executeCallback(callback, curatorEvent, isPropertyChangeSuccessful);
            } else {
                // Any other event type leaves the caller's callback unrun.
                logger.warn("Unable to execute ZooKeeper property callback"
                        + "because the event type is not supported: {}", curatorEventType);
            }
        }

        /**
         * If the update cannot even be issued, the caller still hears back. The callback gets a
         * built SET_DATA event with the SYSTEMERROR code, the computed path and a failure flag.
         */
        private void manageUpdate() {
            try {
                updateZooKeeperProperty(propertyName, propertyValue, callback);
            } catch (PropertyException e) {
                String eventType = CuratorEventType.SET_DATA.toString();
                int resultCode = KeeperException.Code.SYSTEMERROR.intValue();
                String path = configRootPath + "/" + propertyName;

                executeCallback(callback, eventType, resultCode, path, false);
            }
        }

        private void executeCallback(Optional<ZooKeeperPropertyCallback> optionalZooKeeperPropertyCallback,
                CuratorEvent curatorEvent, boolean isPropertyChangeSuccessful) {
            String eventType = curatorEvent.getType().toString();
            int resultCode = curatorEvent.getResultCode();
            // Rebuilt from the root and the name rather than read from the event, so it matches
            // the path the request used.
            String path = configRootPath + "/" + propertyName;

            executeCallback(optionalZooKeeperPropertyCallback, eventType, resultCode, path, isPropertyChangeSuccessful);
        }

        // Curator returns the underlying ZooKeeper result code, so it needs to
        // be converted
        // in order to be processed within this code.
        private KeeperException.Code convertResultCode(int resultCode) {
            return KeeperException.Code.get(resultCode);
        }

        private void executeCallback(Optional<ZooKeeperPropertyCallback> optionalZooKeeperPropertyCallback,
                String eventType, int resultCode, String path, boolean isPropertyChangeSuccessful) {

            // An absent callback means nothing is reported for this operation.
            if (optionalZooKeeperPropertyCallback.isPresent()) {
                logger.debug(
                        "Attempting to execute ZooKeeper callback"
                                + " [Event type: {} | Result code: {} | Path: {} | Is property change successful?: {}]",
                        eventType, resultCode, path, isPropertyChangeSuccessful);

                ZooKeeperPropertyCallback zooKeeperPropertyCallback = optionalZooKeeperPropertyCallback.get();
                // The fields are set on the caller's callback object first, and only then is
                // execute called, so it runs with this event's values in place.
                zooKeeperPropertyCallback.setEventType(eventType);
                zooKeeperPropertyCallback.setResultCode(resultCode);
                zooKeeperPropertyCallback.setPath(path);
                zooKeeperPropertyCallback.setPropertyName(propertyName);
                if (propertyValue != null) {
                    zooKeeperPropertyCallback.setPropertyValue(propertyValue);
                }
                zooKeeperPropertyCallback.setPropertyChangeSuccessful(isPropertyChangeSuccessful);
                zooKeeperPropertyCallback.execute();
                logger.debug(
                        "Executed ZooKeeper callback for event"
                                + " [Event type: {} | Result code: {} | Path: {} | Is property change successful?: {}]",
                        eventType, resultCode, path, isPropertyChangeSuccessful);
            }
        }

    }

}

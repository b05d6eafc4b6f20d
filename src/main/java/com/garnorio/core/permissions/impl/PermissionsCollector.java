package com.garnorio.core.permissions.impl;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.exception.BlackDuckServerException;
import com.garnorio.core.permissions.api.IPermissionsCollector;
import com.garnorio.core.permissions.api.PermissionStemAndScope;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.NamedThreadLocal;
import org.springframework.util.Assert;

/**
 * This class is used to collect the permission stems associated with objects, per thread. The pattern should be:
 * <p>
 * startCollecting()
 * </p>
 * ...
 * <p>
 * collect()
 * </p>
 * ...
 * <p>
 * ...
 * </p>
 * <p>
 * stopCollecting()
 * </p>
 *
 * The startCollecting must be called at the beginning of the nesting and stopCollecting should be called in a finally
 * block at the end.
 */
public class PermissionsCollector implements IPermissionsCollector {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * One map per thread; its presence marks that collection has started on this thread.
     */
    private final ThreadLocal<Map<Object, PermissionStemAndScope>> mapThreadLocal = new NamedThreadLocal<>(
            "permissionsCollector");

    /**
     * Collects the PermissionStemAndScope for a particular object. Only works if startCollecting is called beforehand
     * and stopCollecting is called after this method.
     */
    @Override
    public void collect(Object context, String permissionStem, EntityKey scopeEntityKey) {
        Assert.notNull(context);
        // Collecting outside a start/stop pair is an error rather than a silent no-op.
        if (mapThreadLocal.get() == null) {
            throw new BlackDuckServerException("PermissionsCollector collect: map in mapThreadLocal "
                    + "should not be null, when trying to collect for " + context + " with stem "
                    + permissionStem + " and scope " + scopeEntityKey);
        }
        PermissionStemAndScope stemAndScope = new PermissionStemAndScope(permissionStem, scopeEntityKey);
        // A second collect for the same context replaces the earlier stem and scope. Lookup uses
        // the context's equals and hashCode.
        mapThreadLocal.get().put(context, stemAndScope);
    }

    /**
     * retrieve the PermissionStemAndScope for an object or absent if it is not found.
     */
    @Override
    public Optional<PermissionStemAndScope> retrieve(Object context) {
        Assert.notNull(context);
        // Called before startCollecting, get() returns null here and this line throws
        // NullPointerException.
        PermissionStemAndScope typeAndScope = mapThreadLocal.get().get(context);
        if (logger.isTraceEnabled()) {
            logger.trace("retrieved permissions{} for {}", typeAndScope, context);
        }
        return Optional.fromNullable(typeAndScope);
    }

    /****
     * start the collection.
     ****/
    @Override
    public void startCollecting() {
        // Nested starts are rejected, so a thread that skipped stopCollecting fails on its next
        // start until the map is removed.
        if (mapThreadLocal.get() != null) {
            logger.error("startCollecting: map in mapThreadLocal should be null");
            throw new BlackDuckServerException(
                    "PermissionsCollector startCollecting: map in mapThreadLocal should be null,"
                            + " intead of " + mapThreadLocal.get());
        }
        mapThreadLocal.set(Maps.<Object, PermissionStemAndScope> newHashMap());
    }

    /****
     * Stop the collection.
     ****/
    @Override
    public void stopCollecting() {
        // Removing the value, rather than clearing the map, keeps pooled threads from carrying
        // state into later work and lets the next startCollecting pass its check.
        mapThreadLocal.remove();
    }
}

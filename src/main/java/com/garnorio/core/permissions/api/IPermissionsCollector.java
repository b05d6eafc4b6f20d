package com.garnorio.core.permissions.api;

import com.garnorio.core.entitykey.api.EntityKey;
import com.google.common.base.Optional;

/**
 * The collector is tied to a start/collect/stop sequence; an implementation may keep its state per
 * thread, so all four calls belong on the same thread.
 */
public interface IPermissionsCollector {

    /**
     * Collects the PermissionStemAndScope for a particular object. Only works if startCollecting is called beforehand
     * and stopCollecting is called after this method.
     */
    public void collect(Object object, String permissionStem, EntityKey scopeEntityKey);

    /**
     * retrieve the PermissionStemAndScope for an object or absent if it is not found.
     */
    public Optional<PermissionStemAndScope> retrieve(Object object);

    /****
     * start the collection.
     ****/
    public void startCollecting();

    /****
     * Stop the collection.
     ****/
    public void stopCollecting();

}

package com.garnorio.core.properties.api;

/**
 * Code to run when the value of a property it is registered on changes.
 */
public abstract class PropertyCallback {

    public abstract void execute();
}

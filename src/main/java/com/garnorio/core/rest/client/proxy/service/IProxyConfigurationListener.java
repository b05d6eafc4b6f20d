package com.garnorio.core.rest.client.proxy.service;

import com.garnorio.core.rest.client.proxy.type.IClientProxySettings;

/**
 * An interface for an object that sets up the HTTP proxy for the REST Client Libraries.
 *
 */
public interface IProxyConfigurationListener {

    /**
     * Called with the settings the REST client libraries should use for one HTTP proxy.
     */
    void configureProxySettings(IClientProxySettings proxySettings);

}

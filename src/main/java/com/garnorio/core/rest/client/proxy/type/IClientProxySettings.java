package com.garnorio.core.rest.client.proxy.type;

/**
 * An interface for the proxy settings that will be used by the REST Client Libraries for a particular HTTP Proxy
 *  URL.
 *
 */
public interface IClientProxySettings {

    /**
     * The password to authentication with the HTTP Proxy.
     */
    String getPassword();

    /**
     * The host to use to connect to the HTTP Proxy.
     */
    String getHost();

    /**
     * The scheme (ex: 'http' or 'https') to be used for the HTTP Proxy.
     */
    String getScheme();

    /**
     * The username to authentication with the HTTP Proxy.
     */
    String getUsername();

    /**
     * The port to use to connect to the HTTP Proxy.
     */
    int getPort();

}

/*
 * Holds the connection details for an outbound HTTP proxy as final fields that are set once in the
 * constructor and read back through the interface getters.
 */
package com.garnorio.core.rest.client.proxy.type;

/**
 * HTTP proxy settings; a null host means no proxy.
 */
public class ClientProxySettings implements IClientProxySettings {
    private final String host;

    private final int port;

    private final String scheme;

    private final String username;

    private final String password;

    /**
     * Values are stored exactly as given, with no null or range checks, so a port of zero or a
     * negative port is kept unchanged.
     */
    public ClientProxySettings(final String host, final int port, final String scheme, final String username, final String password) {
        this.host = host;
        this.port = port;
        this.scheme = scheme;
        this.username = username;
        this.password = password;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getScheme() {
        return scheme;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public int getPort() {
        return port;
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        // Credentials are present only as the username, so the text can be logged without exposing
        // the secret.
        return "ClientProxySettings [host=" + host + ", port=" + port + ", scheme=" + scheme + ", username=" + username + "]";
    }
}

/*
 * Holds the proxy host, port, scheme, credentials and NTLM workstation and domain in final fields.
 * A holder is made either directly or by reading JVM system properties, where http.* properties
 * take precedence over https.* ones. useProxy decides whether the values are enough to route
 * through a proxy. toString reports only whether the username and password are null, so the
 * credential values stay out of logs.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import com.google.common.base.MoreObjects;

import org.apache.commons.lang3.StringUtils;

public class ProxySettings {
    private final String host;
    private final int port;
    private final String scheme;
    private final String username;
    private final String password;
    private final String workstation;
    private final String domain;

    public ProxySettings(String host, int port, String scheme, String username, String password, String workstation, String domain) {
        this.host = host;
        this.port = port;
        this.scheme = scheme;
        this.username = username;
        this.password = password;
        this.workstation = workstation;
        this.domain = domain;
    }

    public static ProxySettings buildFromSystemProperties() {
        // The http.proxyHost value wins, https.proxyHost is the fallback, and an empty string
        // means neither is set.
        String host = System.getProperty("http.proxyHost", System.getProperty("https.proxyHost", ""));
        int port = 0;
        // The port follows the same precedence. A blank value leaves the port at 0, while a
        // non-numeric value makes parseInt throw NumberFormatException.
        String portStr = System.getProperty("http.proxyPort", System.getProperty("https.proxyPort", ""));
        if (StringUtils.isNotBlank(portStr)) {
            port = Integer.parseInt(portStr);
        }

        // The scheme is "http" only when http.proxyHost is non-blank. When neither host is set it
        // is still "https", so useProxy relies on the host and port instead.
        String scheme = (StringUtils.isNotBlank(System.getProperty("http.proxyHost", ""))) ? "http" : "https";
        String username = System.getProperty("http.proxyUser", "");
        // The prefixed password property takes precedence over http.proxyPassword.
        String password = System.getProperty("blackduck.http.proxyPassword", System.getProperty("http.proxyPassword", ""));
        // trimToNull turns blank workstation and domain values into null, which is what
        // NTCredentials receives later.
        String workstation = StringUtils.trimToNull(System.getProperty("blackduck.http.auth.ntlm.workstation", ""));
        String domain = StringUtils.trimToNull(System.getProperty("http.auth.ntlm.domain", ""));

        return new ProxySettings(host, port, scheme, username, password, workstation, domain);
    }

    public boolean useProxy() {
        // All three conditions must hold. For example, host "proxy" with no port property gives
        // port 0, so this returns false.
        return StringUtils.isNotBlank(host) && StringUtils.isNotBlank(scheme) && port > 0;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getScheme() {
        return scheme;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getWorkstation() {
        return workstation;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * The username and password appear only as null checks. Values read from system properties
     * default to "", so they show as false here even when unset.
     */
    @Override
    public String toString() {
        // @formatter:off
        return MoreObjects.toStringHelper(this)
                .add("host", host)
                .add("port", port)
                .add("scheme", scheme)
                .add("username null", username == null)
                .add("password null", password == null)
                .add("workstation", workstation)
                .add("domain", domain)
                .toString();
        // @formatter:on
    }
}

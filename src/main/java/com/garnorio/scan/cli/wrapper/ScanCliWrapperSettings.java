/*
 * Carries the wrapper's configuration as plain mutable fields: a parsed command line, the parts of
 * the download address (scheme, host, port), credentials, the jar file name and the cache
 * directory. Each setter stores its value as given, with no checks or defaults, so any field read
 * before it is set is null.
 */
package com.garnorio.scan.cli.wrapper;

import org.apache.commons.cli.CommandLine;

/**
 * Holds the wrapper's settings: where to download the client implementation from and where to cache it.
 */
public final class ScanCliWrapperSettings {

    /**
     * Has a setter but no getter; the command line only shows up in toString.
     */
    private CommandLine commandLine;

    private String scheme;

    private String host;

    /**
     * Kept as text; nothing here checks that it is a number.
     */
    private String port;

    private String username;

    private String password;

    private String jarFileName;

    private String cacheDir;

    public void setCommandLine(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The value is held as given; toString prints a fixed marker in its place.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getJarFileName() {
        return jarFileName;
    }

    public void setJarFileName(String jarFileName) {
        this.jarFileName = jarFileName;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    @Override
    public String toString() {
        // The password is masked, as in ScanClientSettings.
        return "ScanCliWrapperSettings [commandLine=" + commandLine + ", scheme=" + scheme + ", host=" + host + ", port=" + port
                + ", username=" + username + ", password=<NOT SHOWN>, jarFileName=" + jarFileName + ", cacheDir=" + cacheDir + "]";
    }
}

package com.garnorio.scan.cli.impl;

import com.garnorio.scan.api.client.IScannerClient;
import com.garnorio.scan.api.client.ScannerRestClient;
import com.garnorio.scan.cli.authentication.api.IAuthApi;
import com.garnorio.scan.cli.authentication.client.AuthRestClient;
import com.garnorio.scan.cli.impl.resttemplate.ProxySettings;
import com.garnorio.scan.cli.impl.resttemplate.RestTemplateBuilder;
import com.garnorio.scan.cli.scanner.impl.AuthenticatedScannerApi;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.net.HostAndPort;

import java.security.KeyStore;

import javax.annotation.Nullable;
import javax.security.auth.callback.CallbackHandler;

import org.springframework.web.client.RestTemplate;

/**
 * Builds API instances using the "impl" implementation.
 */
public class RestApiFactory {
    private final boolean compressingClient;
    private CallbackHandler handler;

    public RestApiFactory() {
        // Compression is on by default.
        this(true);
    }

    public RestApiFactory(boolean compressingClient) {
        this.compressingClient = compressingClient;
    }

    /**
     * The handler is read each time a RestTemplate builder is created, so it must be set before
     * any get* call to take effect.
     */
    public void useHandler(CallbackHandler callbackHandler) {
        handler = callbackHandler;
    }

    /**
     * Returns an instance of IScannerClient capable of performing the operations on a Hub Scan Service, authenticated
     * with the given Black Duck Hub Username and Password.
     *
     * @throws IllegalArgumentException
     */
    public IScannerClient getAuthenticatedScannerApi(String scheme, String host, String port, @Nullable String context,
            String username, String password) {
        validateInput(host, port);

        // The scanner and auth clients share one template, so the session cookies from login are
        // reused by scanner calls.
        RestTemplate restTemplate = newRestTemplateBuilder().build();

        IScannerClient scannerApi = new ScannerRestClient(scheme, host, Integer.valueOf(port), context, restTemplate);
        IAuthApi authApi = new AuthRestClient(scheme, host, Integer.valueOf(port), context, restTemplate);

        return new AuthenticatedScannerApi(scannerApi, authApi, username, password);
    }

    /**
     * Returns an instance of IScannerClient capable of performing the operations on a Hub Scan Service, authenticated
     * with the given Black Duck Hub API key.
     *
     * @throws IllegalArgumentException
     */
    public IScannerClient getAuthenticatedScannerApi(String scheme, String host, String port, @Nullable String context,
            String apiKey) {
        validateInput(host, port);

        // The API-key flow disables CSRF handling; the token headers returned by login carry any
        // CSRF value instead.
        RestTemplate restTemplate = newRestTemplateBuilder().csrf(false).build();

        IAuthApi authApi = new AuthRestClient(scheme, host, Integer.valueOf(port), context, restTemplate);
        // The login supplier is passed to the builder and is not called here. Authentication
        // happens through the builder's header hook, not at construction.
        RestTemplate authenticatedRestTemplate = newRestTemplateBuilder().headerAuth(() -> authApi.login(apiKey))
                .csrf(false).build();

        return new ScannerRestClient(scheme, host, Integer.valueOf(port), context, authenticatedRestTemplate);
    }

    /**
     * Returns an instance of IScannerClient capable of performing the operations on a Hub Scan Service, authenticated
     * with the given Black Duck Hub client certificate.
     *
     * @throws IllegalArgumentException
     */
    public IScannerClient getAuthenticatedScannerApi(String host, String port, @Nullable String context,
            @Nullable String tlsKey, String tlsCert, KeyStore.ProtectionParameter tlsCertProtection) {
        validateInput(host, port);

        validateTlsCertificate(tlsKey, tlsCert, tlsCertProtection);

        RestTemplate restTemplate = newRestTemplateBuilder()
                .clientCertificateAuth(tlsKey, tlsCert, tlsCertProtection).build();

        // Client certificate authentication always uses https; the factory takes no scheme
        // argument for it.
        IScannerClient scannerApi = new ScannerRestClient("https", host, Integer.valueOf(port), context,
                restTemplate);

        return scannerApi;
    }

    /**
     * Returns an instance of IScannerClient capable of performing the operations on a Hub Scan Service, using
     * unauthenticated rest requests.
     *
     * @throws IllegalArgumentException
     */
    public IScannerClient getScannerApi(String scheme, String host, String port, @Nullable String context) {
        validateInput(host, port);

        RestTemplate restTemplate = newRestTemplateBuilder().build();

        IScannerClient scannerApi = new ScannerRestClient(scheme, host, Integer.valueOf(port), context, restTemplate);

        return scannerApi;
    }

    /**
     * Returns an instance of IAuthApi capable of performing the authentication operations on a Hub Scan Service.
     *
     * @throws IllegalArgumentException
     */
    public IAuthApi getAuthApi(String scheme, String host, String port, @Nullable String context) {
        validateInput(host, port);

        RestTemplate restTemplate = newRestTemplateBuilder().build();

        IAuthApi authApi = new AuthRestClient(scheme, host, Integer.valueOf(port), context, restTemplate);
        return authApi;
    }

    private void validateInput(String host, String port) {
        // These checks run first so that null or empty input gets a clear message instead of an
        // exception from parsing.
        if (host == null || "".equals(host)) {
            throw new IllegalArgumentException("Missing host value.");
        }
        if (port == null || "".equals(port)) {
            throw new IllegalArgumentException("Missing port value.");
        }

        try {
            // HostAndPort validates the host and (optional port) portions, but
            // we don't want to allow port in the host param so check it if it's
            // valid
            HostAndPort.fromHost(host);
        } catch (IllegalArgumentException e) {
            String message = "Invalid host value: '%s' (%s)";
            Preconditions.checkArgument(!host.contains("://"), message, host, "use the --scheme option");
            Preconditions.checkArgument(host.indexOf(':') < 0, message, host, "use the --port option");
            throw new IllegalArgumentException(String.format(message, host, e.getMessage()));
        }

        try {
            // The port is checked by parsing "host:port". A non-numeric port or one above 65535
            // fails, and the message reports only the port.
            HostAndPort.fromString(host + ":" + port);
        } catch (IllegalArgumentException e) {
            String message = "Invalid port value: '%s'";
            throw new IllegalArgumentException(String.format(message, port));
        }
    }

    private void validateTlsCertificate(String tlsKey, String tlsCert, KeyStore.ProtectionParameter tlsCertProtection) {
        // The key path may be empty, but the certificate path and its protection are required.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(tlsCert), "Missing client certificate path.");
        Preconditions.checkNotNull(tlsCertProtection, "Missing client certificate password.");
    }

    private RestTemplateBuilder newRestTemplateBuilder() {
        return new RestTemplateBuilder()
                .proxySettings(ProxySettings.buildFromSystemProperties())
                .compressingClient(compressingClient)
                .handler(handler);
    }

}

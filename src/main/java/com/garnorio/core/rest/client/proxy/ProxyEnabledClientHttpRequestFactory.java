/*
 * Creates Apache HttpClient-backed requests whose proxy can be changed at runtime, and adds the
 * caller's language to each request. The builder given to the constructor is kept for the object's
 * lifetime. Each proxy update changes that same builder and builds a fresh client from it, so
 * settings build up across calls.
 */
package com.garnorio.core.rest.client.proxy;

import com.garnorio.core.rest.client.proxy.service.IProxyConfigurationListener;
import com.garnorio.core.rest.client.proxy.type.IClientProxySettings;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.Assert;

public class ProxyEnabledClientHttpRequestFactory extends HttpComponentsClientHttpRequestFactory implements IProxyConfigurationListener {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Kept so each proxy change is applied to this builder and a new client is built from it.
     */
    private final HttpClientBuilder httpClientBuilder;

    public ProxyEnabledClientHttpRequestFactory(final HttpClientBuilder httpClientBuilder) {
        super(httpClientBuilder.build());
        this.httpClientBuilder = httpClientBuilder;
    }

    @Override
    public void configureProxySettings(final IClientProxySettings settings) {
        Assert.notNull(settings);
        logger.info("updateSettings...settings={}", settings);
        // A null host turns proxying off by clearing the proxy, the credentials provider and the
        // proxy authentication strategy.
        if (settings.getHost() == null) {
            httpClientBuilder.setProxy(null);
            httpClientBuilder.setDefaultCredentialsProvider((CredentialsProvider) null);
            httpClientBuilder.setProxyAuthenticationStrategy(null);
        } else {
            // The scheme comes from the settings, so the connection to the proxy itself can use
            // http or https.
            HttpHost proxy = new HttpHost(settings.getHost(), settings.getPort(), settings.getScheme());
            httpClientBuilder.setProxy(proxy);

            if (settings.getUsername() != null) {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                // The credentials are scoped to the proxy's host and port, so they are offered
                // only when that proxy challenges.
                credsProvider.setCredentials(new AuthScope(settings.getHost(), settings.getPort()), new UsernamePasswordCredentials(settings.getUsername(), settings.getPassword()));
                httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
            }
            httpClientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
        }
        // recreate httpClient
        setHttpClient(httpClientBuilder.build());
    }

    @Override
    public ClientHttpRequest createRequest(final URI uri, final HttpMethod httpMethod) throws IOException {
        ClientHttpRequest request = super.createRequest(uri, httpMethod);
        // LocaleContextHolder gives the locale bound to the calling thread, so the header follows
        // the current request context.
        Locale locale = LocaleContextHolder.getLocale();
        if (locale != null) {
            // Only the language part is sent: a locale of de_CH gives the header value de.
            request.getHeaders().add(HttpHeaders.ACCEPT_LANGUAGE, Locale.forLanguageTag(locale.getLanguage()).toString());
        }
        return request;
    }
}

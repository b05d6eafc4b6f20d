/*
 * Fluent builder that records client options and turns them into a RestTemplate in build().
 * build() configures an Apache HttpClientBuilder with a lax redirect strategy, the optional CSRF
 * and authorization-header interceptors, compression, proxy routing and credentials, and an SSL
 * context. That SSL context can carry client certificate key material and interactive trust and
 * hostname checks. The finished client goes through CustomClientHttpRequestFactory into a
 * RestTemplate whose Jackson converters are then adjusted. Setters can be called in any order
 * before build(), and each build() creates a new client from the current values.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.core.tool.util.InteractiveHostnameVerifier;
import com.garnorio.core.tool.util.InteractiveTrustStrategy;
import com.garnorio.scan.cli.exception.ScanCliException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Enumeration;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.security.auth.callback.CallbackHandler;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.SSLInitializationException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Builder for HTTP clients obtained through Spring's RestTemplate.
 *
 * RestTemplate instances are created with support for Jackson JSON configured through the core JSON conventions.
 * This builder adds http client support for the following:
 * <ul>
 * <li>Interactively trusting server certificates and host names</li>
 * <li>Compressing http requests</li>
 * <li>Locating and authenticating against http proxies</li>
 * <li>Providing client certificates</li>
 * <li>Providing authentication headers to requests</li>
 * <li>Providing CSRF protection for requests that change the state of the server</li>
 * </ul>
 *
 *
 */
public class RestTemplateBuilder {
    /**
     * Defaults to false, which makes build() disable the client's content compression.
     */
    private boolean compressingClient;
    private ProxySettings proxySettings;
    private CallbackHandler handler;
    private Supplier<HttpHeaders> authHeaderSupplier;
    private String tlsKey;
    private String tlsCert;
    private KeyStore.ProtectionParameter tlsCertProtection;
    /**
     * CSRF handling is on unless csrf(false) is called.
     */
    private boolean csrf = true;

    public RestTemplateBuilder() {
    }

    public RestTemplateBuilder compressingClient(boolean compressingClient) {
        this.compressingClient = compressingClient;
        return this;
    }

    public RestTemplateBuilder proxySettings(ProxySettings proxySettings) {
        this.proxySettings = proxySettings;
        return this;
    }

    public RestTemplateBuilder handler(CallbackHandler handler) {
        this.handler = handler;
        return this;
    }

    public RestTemplateBuilder headerAuth(Supplier<HttpHeaders> headerSupplier) {
        this.authHeaderSupplier = headerSupplier;
        return this;
    }

    /**
     * With a null tlsKey, tlsCert must name a key store file whose type is detected from its first
     * bytes. With a key file given, both files go to SimpleKeyStore.
     */
    public RestTemplateBuilder clientCertificateAuth(@Nullable String tlsKey, String tlsCert, KeyStore.ProtectionParameter tlsCertProtection) {
        this.tlsKey = tlsKey;
        this.tlsCert = Preconditions.checkNotNull(tlsCert);
        this.tlsCertProtection = Preconditions.checkNotNull(tlsCertProtection);
        return this;
    }

    public RestTemplateBuilder csrf(boolean handleCsrf) {
        this.csrf = handleCsrf;
        return this;
    }

    public RestTemplate build() {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        // LaxRedirectStrategy also follows redirects for POST, not only GET and HEAD.
        httpClientBuilder.setRedirectStrategy(new LaxRedirectStrategy());

        if (csrf) {
            CsrfInterceptor csrfInterceptor = new CsrfInterceptor();
            // The same instance is registered for requests and responses, so a token seen on a
            // response is available to later requests on this client.
            httpClientBuilder.addInterceptorFirst((HttpRequestInterceptor) csrfInterceptor);
            httpClientBuilder.addInterceptorFirst((HttpResponseInterceptor) csrfInterceptor);
        }

        if (authHeaderSupplier != null) {
            // Because addInterceptorFirst prepends, this interceptor is added after the CSRF one
            // but runs ahead of it on requests.
            httpClientBuilder.addInterceptorFirst(new AuthorizationHeaderInteceptor(authHeaderSupplier));
        }

        if (!compressingClient) {
            httpClientBuilder.disableContentCompression();
        }

        // A proxy set without enough host, port and scheme data is ignored and connections go
        // direct.
        if (proxySettings != null && proxySettings.useProxy()) {
            addProxyCredentialsProvider(proxySettings, httpClientBuilder);
            addProxy(proxySettings, httpClientBuilder);
        }

        // Without a handler or certificate this builder stays empty, so the built context uses the
        // default trust and key material.
        SSLContextBuilder sslContextBuilder = SSLContexts.custom();

        if (tlsCert != null) {
            configureClientCertificates(sslContextBuilder);
        }

        // The callback handler drives both hostname verification and trust decisions for server
        // certificates.
        if (handler != null) {
            httpClientBuilder.setSSLHostnameVerifier(InteractiveHostnameVerifier.create(handler));
            try {
                sslContextBuilder.loadTrustMaterial(InteractiveTrustStrategy.create(handler));
            } catch (KeyStoreException | NoSuchAlgorithmException e) {
                throw new SSLInitializationException(e.getMessage(), e);
            }
        }

        try {
            httpClientBuilder.setSSLContext(sslContextBuilder.build());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            throw new SSLInitializationException(e.getMessage(), e);
        }

        HttpClient httpClient = httpClientBuilder.build();
        // Uses the custom factory so gzip-encoded request bodies are completed on flush.
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new CustomClientHttpRequestFactory(httpClient);

        RestTemplate restTemplate = new RestTemplate(httpRequestFactory);

        configureJacksonJson(restTemplate);

        return restTemplate;
    }

    private void addProxyCredentialsProvider(ProxySettings proxySettings, HttpClientBuilder httpClientBuilder) {
        // With a blank username no credentials provider is installed at all, so the password,
        // workstation and domain are ignored.
        if (StringUtils.isBlank(proxySettings.getUsername())) {
            // No authentication needed for the proxy
            return;
        }

        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        AuthScope authScope = new AuthScope(proxySettings.getHost(), proxySettings.getPort());
        Credentials credentials = new UsernamePasswordCredentials(proxySettings.getUsername(), proxySettings.getPassword());
        credentialsProvider.setCredentials(authScope, credentials);

        String workstation = StringUtils.trimToNull(proxySettings.getWorkstation());
        String domain = StringUtils.trimToNull(proxySettings.getDomain());

        // The same username and password are also registered for the NTLM scheme on the proxy's
        // host and port, with the optional workstation and domain.
        AuthScope ntlmAuthScope = new AuthScope(proxySettings.getHost(), proxySettings.getPort(), AuthScope.ANY_REALM, "NTLM");
        Credentials ntlmCredentials = new NTCredentials(proxySettings.getUsername(), proxySettings.getPassword(), workstation, domain);
        credentialsProvider.setCredentials(ntlmAuthScope, ntlmCredentials);

        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
    }

    private void addProxy(ProxySettings proxySettings, HttpClientBuilder httpClientBuilder) {
        HttpHost proxy = new HttpHost(proxySettings.getHost(), proxySettings.getPort(), proxySettings.getScheme());

        httpClientBuilder.setProxy(proxy);
    }

    private void configureClientCertificates(SSLContextBuilder sslContextBuilder) {
        Preconditions.checkState(tlsCert != null);

        try {
            KeyStore.Builder keyStoreBuilder;
            File certFile = new File(tlsCert);

            if (tlsKey != null) {
                keyStoreBuilder = SimpleKeyStore.Builder.newInstance("tls", new File(tlsKey), certFile, tlsCertProtection);
            } else {
                keyStoreBuilder = KeyStore.Builder.newInstance(keyStoreAlgorithm(certFile), null, certFile, tlsCertProtection);
            }

            // The key password is taken from the protection parameter of the store's first key
            // entry, and that password unlocks the key material.
            char[] keyPassword = keyPassword(keyStoreBuilder);
            sslContextBuilder.loadKeyMaterial(keyStoreBuilder.getKeyStore(), keyPassword);
        } catch (ScanCliException e) {
            throw e;
        } catch (UnrecoverableKeyException e) {
            // A PasswordProtection that is not destroyed but holds a null password means none was
            // supplied, which is reported as missing. Any other case counts as a wrong password.
            if (tlsCertProtection instanceof KeyStore.PasswordProtection) {
                KeyStore.PasswordProtection password = (KeyStore.PasswordProtection) tlsCertProtection;
                if (!password.isDestroyed() && password.getPassword() == null) {
                    throw ScanCliException.certificatePasswordMissing(e);
                }
            }
            throw ScanCliException.invalidCertificatePassword(e);
        } catch (KeyStoreException e) {
            // Key store loading can wrap a bad-password failure, so the root cause decides between
            // an invalid password and a general key pair failure.
            if (Throwables.getRootCause(e) instanceof UnrecoverableKeyException) {
                throw ScanCliException.invalidCertificatePassword(e);
            }
            throw ScanCliException.failedKeyPair(e);
        } catch (NoSuchAlgorithmException | RuntimeException e) {
            throw ScanCliException.failedKeyPair(e);
        }
    }

    private void configureJacksonJson(RestTemplate tmpl) {
        // Every Jackson converter among the template's converters is adjusted, not just the first.
        for (HttpMessageConverter<?> item : tmpl.getMessageConverters()) {
            if (item instanceof MappingJackson2HttpMessageConverter) {
                ObjectMapper objectMapper = ((MappingJackson2HttpMessageConverter) item).getObjectMapper();
                JsonUtil.configureJacksonJson(objectMapper);
                // A flush that reached a gzip body stream would close it early, because the
                // factory's wrapper turns flush into close. Flushing after each value and passing
                // flushes to the stream are therefore both turned off.
                objectMapper.configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, false);
                objectMapper.configure(JsonGenerator.Feature.FLUSH_PASSED_TO_STREAM, false);
            }
        }
    }

    @VisibleForTesting
    protected static String keyStoreAlgorithm(File file) throws ScanCliException {
        // Reads only the first four bytes of the file to choose a key store type, and the channel
        // is closed by try-with-resources.
        try (ReadableByteChannel channel = Files.newByteChannel(file.toPath())) {
            ByteBuffer buffer = ByteBuffer.allocate(4);
            // A first read returning fewer than four bytes is reported as an invalid key store.
            if (channel.read(buffer) != buffer.capacity()) {
                throw ScanCliException.invalidKeyStore(file);
            }
            buffer.flip();

            // getInt reads the four bytes as a big-endian int, and the switch compares that int
            // with each known prefix.
            int prefix = buffer.getInt();

            switch (prefix) {
            case 0xCECECECE:
                return "jceks";
            case 0xFEEDFEED:
                return "jks";
            default:
                // PKCS12 file starts with 0x30 byte (asn tag for SEQUENCE)
                if (buffer.get(buffer.position() - 4) == 0x30) {
                    return "pkcs12";
                }
            }

            // Reached when the prefix matches no known type and the first byte is not 0x30.
            throw ScanCliException.invalidKeyStore(file);
        } catch (IOException e) {
            // Read failures, including a missing file, are wrapped with the file for reporting.
            throw ScanCliException.failedKeyStore(file, e);
        }
    }

    /**
     * Returns the password protecting the first key entry of the key store.
     */
    private static char[] keyPassword(KeyStore.Builder keyStoreBuilder) throws KeyStoreException {
        // Aliases are scanned in the key store's enumeration order, and the first one that is a
        // key entry is chosen.
        KeyStore keyStore = keyStoreBuilder.getKeyStore();
        String alias = null;
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
            String next = aliases.nextElement();
            if (keyStore.isKeyEntry(next)) {
                alias = next;
                break;
            }
        }
        if (alias != null) {
            // The builder must supply a password protection for that alias; any other kind fails
            // with IllegalStateException.
            KeyStore.ProtectionParameter protection = keyStoreBuilder.getProtectionParameter(alias);
            Preconditions.checkState(protection instanceof KeyStore.PasswordProtection, "KeyStore did not return password protection");
            return ((KeyStore.PasswordProtection) protection).getPassword();
        }
        // A store holding only certificate entries has no key to present, so it is rejected here.
        throw new KeyStoreException("No key entry found");
    }
}

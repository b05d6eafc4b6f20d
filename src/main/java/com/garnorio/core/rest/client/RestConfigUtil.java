/*
 * Builds RestTemplate instances backed by a pooled Apache HttpClient, reading timeouts, pool
 * limits and optional proxy settings from a PropertyManager. Each public restTemplate overload
 * calls requestFactory, which creates a fresh connection pool and request factory, then wraps that
 * factory in a template with Jackson JSON support and RestResponseErrorHandler. When a proxy is
 * wanted, one callback is attached to all five proxy properties, so a change to any of them
 * re-applies the complete proxy settings to that factory. If a metrics registry is given, four
 * gauges report the pool's leased, pending, available and max counts under the namespace.
 */
package com.garnorio.core.rest.client;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.core.properties.api.Property;
import com.garnorio.core.properties.api.PropertyCallback;
import com.garnorio.core.properties.api.PropertyManager;
import com.garnorio.core.rest.client.proxy.ProxyEnabledClientHttpRequestFactory;
import com.garnorio.core.rest.client.proxy.type.ClientProxySettings;
import com.google.common.annotations.VisibleForTesting;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.MetricsRegistry;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Utilities for configuring REST clients (i.e. Spring RestTemplate instances)
 *
 *
 */
public final class RestConfigUtil {

	/** New rest templates read timeout */
	public static final String PROP_READ_TIMEOUT = "blackduck.hub.rest.client.httpclient.read.timeout";
	/** New rest templates connection timeout */
	public static final String PROP_CONNECTION_TIMEOUT = "blackduck.hub.rest.client.httpclient.connection.timeout";
	/** Max total connections */
	public static final String PROP_CONNECTION_MAXTOTAL = "blackduck.hub.rest.client.httpclient.connection.max_total";
	/** Max connections per route. */
	public static final String PROP_CONNECTION_MAXPERROUTE = "blackduck.hub.rest.client.httpclient.connection.max_per_route";
	/** Proxy server host name. */
	public static final String PROP_PROXY_HOST = "blackduck.hub.proxy.host";
	/** Proxy server port number. */
	public static final String PROP_PROXY_PORT = "blackduck.hub.proxy.port";
	/** Proxy server scheme. */
	public static final String PROP_PROXY_SCHEME = "blackduck.hub.proxy.scheme";
	/** Proxy server user name. */
	public static final String PROP_PROXY_USERNAME = "blackduck.hub.proxy.user";
	/** Proxy server password. */
	public static final String PROP_PROXY_PASSWORD = "blackduck.hub.proxy.password";
	/** Metric name. */
	public static final String TOTAL_LEASED_GAUGE = "total-leased-gauge";
	/** Metric name. */
	public static final String TOTAL_PENDING_GAUGE = "total-pending-gauge";
	/** Metric name. */
	public static final String TOTAL_AVAILABLE_GAUGE = "total-available-gauge";
	/** Metric name. */
	public static final String TOTAL_MAX_GAUGE = "total-max-gauge";

	/**
	 * Static, so it is shared by every factory built here; setProxySetting holds it while reading
	 * the proxy properties and reconfiguring, so updates from several callbacks run one at a time.
	 */
	private static final Object lock = new Object();

	private RestConfigUtil() {
	}

	/**
	 * Reads no properties; the public overloads below pass in the factory built by requestFactory.
	 */
	@VisibleForTesting
	public static RestTemplate restTemplate(ClientHttpRequestFactory proxyEnabledClientHttpRequestFactory) {
		RestTemplate tmpl = new RestTemplate(proxyEnabledClientHttpRequestFactory);
		JsonUtil.configureJacksonJson(tmpl);
		tmpl.setErrorHandler(new RestResponseErrorHandler());
		return tmpl;
	}

	/**
	 * New rest template
	 *
	 * @param registry
	 *            Metric registry or null if metrics are not desired
	 * @param useProxy
	 *            True if the proxy should be used on the REST template
	 * @return RestTemplate
	 */
	public static RestTemplate restTemplate(@Nullable MetricsRegistry registry, String namespace,
			PropertyManager propertyManager, boolean useProxy) {
		// Delegates with compressingClient false, so the resulting client has content compression
		// disabled.
		ProxyEnabledClientHttpRequestFactory requestFactory = requestFactory(registry, namespace, propertyManager,
				useProxy, false);
		return restTemplate(requestFactory);
	}

	/**
	 * New rest template
	 *
	 * @param registry
	 *            Metric registry or null if metrics are not desired
	 * @param useProxy
	 *            True if the proxy should be used on the REST template
	 * @param compressingClient
	 *            True to enable compressing support on http client
	 * @return RestTemplate
	 */
	public static RestTemplate restTemplate(@Nullable MetricsRegistry registry, String namespace,
			PropertyManager propertyManager, boolean useProxy, boolean compressingClient) {
		ProxyEnabledClientHttpRequestFactory requestFactory = requestFactory(registry, namespace, propertyManager,
				useProxy, compressingClient);
		return restTemplate(requestFactory);
	}

	/**
	 * Every call creates its own connection pool, so templates built here never share connections.
	 * Proxy setup happens before the timeouts and pool limits are read.
	 */
	private static ProxyEnabledClientHttpRequestFactory requestFactory(@Nullable MetricsRegistry registry,
			String namespace, PropertyManager propertyManager, boolean useProxy, boolean compressingClient) {
		PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager();

		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		// HttpClientBuilder enables content compression by default, so it is switched off unless
		// the caller asks for it.
		if (!compressingClient) {
			httpClientBuilder.disableContentCompression();
		}
		// The limits set on connMgr further down, and the gauges, act on this same pool object.
		httpClientBuilder.setConnectionManager(connMgr);
		ProxyEnabledClientHttpRequestFactory requestFactory = new ProxyEnabledClientHttpRequestFactory(
				httpClientBuilder);

		if (useProxy) {
			// The Property handles are used only to attach callbacks; setProxySetting reads the
			// current values itself.
			Property<String> hostProperty = propertyManager.getProperty(PROP_PROXY_HOST, null);
			Property<Integer> portProperty = propertyManager.getIntegerProperty(PROP_PROXY_PORT, 0);
			Property<String> schemeProperty = propertyManager.getProperty(PROP_PROXY_SCHEME, null);
			Property<String> usernameProperty = propertyManager.getProperty(PROP_PROXY_USERNAME, null);
			Property<String> passwordProperty = propertyManager.getProperty(PROP_PROXY_PASSWORD, null);
			// A single callback serves all five properties, and whichever one changes, it rebuilds
			// the settings from every current value.
			ProxySettingsCallBack proxySettingsCallBack = new ProxySettingsCallBack(propertyManager, requestFactory);
			hostProperty.addCallback(proxySettingsCallBack);
			portProperty.addCallback(proxySettingsCallBack);
			schemeProperty.addCallback(proxySettingsCallBack);
			usernameProperty.addCallback(proxySettingsCallBack);
			passwordProperty.addCallback(proxySettingsCallBack);
			// Applies the present values now rather than waiting for a property change.
			setProxySetting(propertyManager, requestFactory);
		}
		// Timeouts go to the factory and limits go to the pool. For example, max total 20 with max
		// per route 5 allows 20 connections overall but at most 5 at once to any one route.
		requestFactory.setReadTimeout(propertyManager.getRequiredPropertyValue(PROP_READ_TIMEOUT, int.class));
		requestFactory.setConnectTimeout(propertyManager.getRequiredPropertyValue(PROP_CONNECTION_TIMEOUT, int.class));
		connMgr.setMaxTotal(propertyManager.getRequiredPropertyValue(PROP_CONNECTION_MAXTOTAL, int.class));
		connMgr.setDefaultMaxPerRoute(propertyManager.getRequiredPropertyValue(PROP_CONNECTION_MAXPERROUTE, int.class));
		// A null registry means no gauges are registered for this pool.
		if (registry != null) {
			setupMetrics(registry, namespace, connMgr);
		}

		return requestFactory;
	}

	/**
	 * Runs once at setup and again from each proxy callback, building a new settings object from
	 * scratch each time.
	 */
	private static void setProxySetting(PropertyManager propertyManager,
			ProxyEnabledClientHttpRequestFactory requestFactory) {
		synchronized (lock) {
			String host = propertyManager.getPropertyValue(PROP_PROXY_HOST, null);
			ClientProxySettings settings = null;
			// A blank host (null, empty or whitespace) turns the proxy off, and the port, scheme
			// and credentials are not read. With a host set, the port is read as required, while
			// scheme, username and password may stay null.
			if (StringUtils.isNotBlank(host)) {
				int port = propertyManager.getRequiredPropertyValue(PROP_PROXY_PORT, Integer.class);
				String scheme = propertyManager.getPropertyValue(PROP_PROXY_SCHEME, null);
				String username = propertyManager.getPropertyValue(PROP_PROXY_USERNAME, null);
				String password = propertyManager.getPropertyValue(PROP_PROXY_PASSWORD, null);
				settings = new ClientProxySettings(host, port, scheme, username, password);
			} else {
				// An empty settings object with port 0 stands for "no proxy".
				settings = new ClientProxySettings(null, 0, null, null, null);
			}
			// Applied in both branches, so clearing the host at runtime replaces whatever proxy
			// settings the factory had before.
			requestFactory.configureProxySettings(settings);
		}
	}

	/**
	 * Each read takes a fresh getTotalStats snapshot of the pool, and the subclass picks which
	 * single figure to report.
	 */
	private static abstract class ConnectionManagerGauge extends Gauge<Integer> {
		private final PoolingHttpClientConnectionManager connMgr;

		private ConnectionManagerGauge(PoolingHttpClientConnectionManager connMgr) {
			this.connMgr = connMgr;
		}

		@Override
		public Integer value() {
			return value(connMgr.getTotalStats());
		}

		protected abstract int value(PoolStats stats);
	}

	/**
	 * All four gauges are registered under the PoolingHttpClientConnectionManager class, with the
	 * namespace as scope, so different namespaces keep their gauges apart.
	 */
	private static void setupMetrics(MetricsRegistry registry, String namespace,
			PoolingHttpClientConnectionManager connMgr) {
		registry.newGauge(PoolingHttpClientConnectionManager.class, TOTAL_LEASED_GAUGE, namespace,
				new ConnectionManagerGauge(connMgr) {
					@Override
					public int value(PoolStats stats) {
						return stats.getLeased();
					}
				});
		registry.newGauge(PoolingHttpClientConnectionManager.class, TOTAL_PENDING_GAUGE, namespace,
				new ConnectionManagerGauge(connMgr) {
					@Override
					public int value(PoolStats stats) {
						return stats.getPending();
					}
				});
		registry.newGauge(PoolingHttpClientConnectionManager.class, TOTAL_AVAILABLE_GAUGE, namespace,
				new ConnectionManagerGauge(connMgr) {
					@Override
					public int value(PoolStats stats) {
						return stats.getAvailable();
					}
				});
		registry.newGauge(PoolingHttpClientConnectionManager.class, TOTAL_MAX_GAUGE, namespace,
				new ConnectionManagerGauge(connMgr) {
					@Override
					public int value(PoolStats stats) {
						return stats.getMax();
					}
				});
	}

	/**
	 * Bound to the manager and factory it was created with, so a property change reconfigures only
	 * that one factory.
	 */
	private static final class ProxySettingsCallBack extends PropertyCallback {
		private final PropertyManager propertyManager;
		private final ProxyEnabledClientHttpRequestFactory requestFactory;

		public ProxySettingsCallBack(PropertyManager propertyManager,
				ProxyEnabledClientHttpRequestFactory requestFactory) {
			this.propertyManager = propertyManager;
			this.requestFactory = requestFactory;
		}

		@Override
		public void execute() {
			// Goes through the shared lock inside setProxySetting, so changes to several proxy
			// properties are applied one after another, each reading all the current values.
			setProxySetting(propertyManager, requestFactory);
		}
	}
}

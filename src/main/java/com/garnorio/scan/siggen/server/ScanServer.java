package com.garnorio.scan.siggen.server;

import com.garnorio.core.config.CoreAuthConfig;
import com.garnorio.core.config.CoreConfig;
import com.garnorio.core.config.CoreRestConfig;
import com.garnorio.core.config.HubDataSourceConfig;
import com.garnorio.core.config.HubPersistenceConfig;
import com.garnorio.core.security.registration.FullAuthAttributeChecker;
import com.garnorio.kb.match.config.KbMatchConfig;
import com.garnorio.scan.siggen.config.ScanSiggenConfig;
import com.garnorio.scan.siggen.config.ScanSiggenRestConfig;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Starts the scan server: an embedded Jetty that serves the scan REST endpoints under /api/* from
 * the core, persistence, REST, scan and KB match configurations. Settings (the hub.db and kbmatch
 * keys) come from system properties, else from scan-server.properties. Request bodies sent with
 * Content-Encoding gzip are inflated. The sign-in service of the host is not in this code: the
 * configuration classes named after the port stand for it and must supply IAuthorizationProvider,
 * IFeatureChecker, IAuthTokenProviderService and the springSecurityFilterChain that signs requests in.
 * <p>
 * Usage: ScanServer port hostConfigurationClass...
 */
public final class ScanServer {

    private static final Class<?>[] CONFIGURATIONS = { CoreConfig.class, CoreAuthConfig.class,
            HubPersistenceConfig.class, HubDataSourceConfig.class, CoreRestConfig.class, ScanSiggenConfig.class,
            ScanSiggenRestConfig.class, KbMatchConfig.class, FullAuthAttributeChecker.class };

    private ScanServer() {
    }

    public static Server start(int port, Class<?>... hostConfigurations) throws Exception {
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(CONFIGURATIONS);
        context.register(hostConfigurations);
        context.getEnvironment().getPropertySources()
                .addLast(new ResourcePropertySource("classpath:scan-server.properties"));

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.addEventListener(new ContextLoaderListener(context));
        handler.addFilter(new FilterHolder(new DelegatingFilterProxy("springSecurityFilterChain")), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/api/*");

        GzipHandler gzip = new GzipHandler();
        gzip.setInflateBufferSize(8192);
        gzip.setHandler(handler);
        Server server = new Server(port);
        server.setHandler(gzip);
        server.setStopAtShutdown(true);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Class<?>[] hostConfigurations = new Class<?>[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            hostConfigurations[i - 1] = Class.forName(args[i]);
        }
        start(Integer.parseInt(args[0]), hostConfigurations).join();
    }
}

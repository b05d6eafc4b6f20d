/*
 * Builds the Spring context, turns each command-line argument into a node signature, and blocks on
 * the async API's future before printing. Matches and health results are therefore reported only
 * after the call has completed. Nodes missing from the result map print as no match. Every
 * registered health check prints its result, with its message when unhealthy.
 */
package com.garnorio.kb.match;

import com.garnorio.core.config.CoreConfig;
import com.garnorio.kb.match.api.MatchHolder;
import com.garnorio.kb.match.api.NodeInfo;
import com.garnorio.kb.match.api.NodeSignature;
import com.garnorio.kb.match.api.SignatureVersion;
import com.garnorio.kb.match.async.api.IKbMatchAsyncApi;
import com.garnorio.kb.match.config.KbMatchConfig;
import com.garnorio.stubs.SignInServiceStandIn;
import com.telnovia.blackduck.common.api.SignatureType;
import com.yammer.metrics.core.HealthCheck;
import com.yammer.metrics.core.HealthCheckRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.ResourcePropertySource;

/**
 * README example of the KB match client: loads KbMatchConfig (with the core configuration, the
 * sign-in stand-in's auth token and a health-check registry) over the kbmatch settings of
 * scan-server.properties, matches one file SHA-1 per argument through the async API and prints the
 * matches, then runs the KB match health check.
 */
public final class KbMatchExample {

    /**
     * Supplies the HealthCheckRegistry bean in which the 'kb-match' check is found;
     * KbMatchClientTest registers this class too.
     */
    @Configuration
    static class HealthChecks {
        @Bean
        public HealthCheckRegistry healthCheckRegistry() {
            return new HealthCheckRegistry();
        }
    }

    public static void main(String[] args) throws IOException {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Added last, so system properties and environment variables override the file's keys.
            context.getEnvironment().getPropertySources()
                    .addLast(new ResourcePropertySource("classpath:scan-server.properties"));
            context.register(CoreConfig.class, KbMatchConfig.class, SignInServiceStandIn.AuthTokenService.class,
                    HealthChecks.class);
            context.refresh();

            List<NodeSignature> nodes = new ArrayList<>();
            // Node IDs count from 1 here ('node-1' for the first argument); with no arguments the
            // list is empty.
            for (int i = 0; i < args.length; i++) {
                nodes.add(new NodeSignature("node-" + (i + 1),
                        Collections.singletonMap(SignatureType.MATCH_SHA1, args[i]), 0, 1));
            }
            IKbMatchAsyncApi kbMatch = context.getBean(IKbMatchAsyncApi.class);
            // getMatches starts the request and getFuture waits for its result; after a timeout
            // the map comes back empty.
            Map<String, MatchHolder> matches = kbMatch
                    .getFuture(kbMatch.getMatches(SignatureVersion.getCurrentSignatureVersion(), nodes));
            for (NodeSignature node : nodes) {
                // A node without a match has no entry, so holder is null and the line says 'no
                // match'.
                MatchHolder holder = matches.get(node.getNodeId());
                System.out.println(node.getNodeId() + " " + node.getSignatures().get(SignatureType.MATCH_SHA1) + ": "
                        + (holder == null ? "no match" : holder.getSignatureType() + " match"));
                if (holder != null) {
                    for (NodeInfo info : holder.getBestMatchedNodes()) {
                        System.out.println("    " + info.getProjectName() + " " + info.getReleaseVersion() + " "
                                + info.getPath());
                    }
                }
            }
            // Runs every check in the registry, not only 'kb-match'.
            for (Map.Entry<String, HealthCheck.Result> check : context.getBean(HealthCheckRegistry.class)
                    .runHealthChecks().entrySet()) {
                System.out.println("health check " + check.getKey() + ": "
                        + (check.getValue().isHealthy() ? "healthy" : "unhealthy, " + check.getValue().getMessage()));
            }
        }
    }
}

package com.garnorio.kb.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnorio.core.config.CoreConfig;
import com.garnorio.core.rest.exception.RestException;
import com.garnorio.kb.match.api.IMatchApi;
import com.garnorio.kb.match.api.KbMatchMessages;
import com.garnorio.kb.match.api.MatchHolder;
import com.garnorio.kb.match.api.NodeSignature;
import com.garnorio.kb.match.api.SignatureVersion;
import com.garnorio.kb.match.async.api.IKbMatchAsyncApi;
import com.garnorio.kb.match.config.KbMatchConfig;
import com.garnorio.stubs.KbMatchServerStandIn;
import com.garnorio.stubs.SignInServiceStandIn;
import com.telnovia.blackduck.common.api.SignatureType;
import com.yammer.metrics.core.HealthCheckRegistry;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.http.HttpStatus;

/**
 * KbMatchConfig's client, async API and health check against the KB match stand-in.
 */
class KbMatchClientTest {

    private static final String SHA1 = "f572d396fae9206628714fb2ce00f72e94f2258f";

    /**
     * Test settings go first and scan-server.properties last, so port and timeout here win over
     * the file while its other keys still apply. refresh() must follow register() before any bean
     * can be fetched.
     */
    private static AnnotationConfigApplicationContext context(int port, String timeout) throws Exception {
        Map<String, Object> settings = new HashMap<>();
        settings.put("blackduck.kbmatch.port", String.valueOf(port));
        settings.put("blackduck.kbmatch.timeout", timeout);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", settings));
        context.getEnvironment().getPropertySources()
                .addLast(new ResourcePropertySource("classpath:scan-server.properties"));
        context.register(CoreConfig.class, KbMatchConfig.class, SignInServiceStandIn.AuthTokenService.class,
                KbMatchExample.HealthChecks.class);
        context.refresh();
        return context;
    }

    private static KbMatchServerStandIn standIn(int port, String token) throws Exception {
        return KbMatchServerStandIn.start(port, "kbmatch",
                Paths.get(KbMatchClientTest.class.getResource("/stubs/kbmatch-table.txt").toURI()), token);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static List<NodeSignature> nodes(String... sha1s) {
        NodeSignature[] nodes = new NodeSignature[sha1s.length];
        for (int i = 0; i < sha1s.length; i++) {
            // Node IDs are 'node-0', 'node-1' and so on in argument order, each with a single
            // MATCH_SHA1 signature.
            nodes[i] = new NodeSignature("node-" + i, Collections.singletonMap(SignatureType.MATCH_SHA1, sha1s[i]), 0, 1);
        }
        return Arrays.asList(nodes);
    }

    @Test
    void matchesSignaturesAndChecksTheServer() throws Exception {
        int port = freePort();
        KbMatchServerStandIn standIn = standIn(port, "kb-token-1");
        try (AnnotationConfigApplicationContext context = context(port, "5000")) {
            // '0000' matches nothing and gets no entry, so only node-0 appears and the map size is
            // 1.
            Map<String, MatchHolder> matches = context.getBean(IMatchApi.class)
                    .getMatches(SignatureVersion.getCurrentSignatureVersion(), nodes(SHA1, "0000"));
            assertEquals(1, matches.size());
            // The table gives node-0 two best matches, the first with release 2.1.0.
            assertEquals(2, matches.get("node-0").getBestMatchedNodes().size());
            assertEquals("2.1.0", matches.get("node-0").getBestMatchedNodes().get(0).getReleaseVersion());
            HealthCheckRegistry health = context.getBean(HealthCheckRegistry.class);
            assertTrue(health.runHealthChecks().get("kb-match").isHealthy());
            standIn.stop();
            assertFalse(health.runHealthChecks().get("kb-match").isHealthy());
        } finally {
            standIn.stop();
        }
    }

    @Test
    void aRefusedTokenBecomesPaymentRequired() throws Exception {
        int port = freePort();
        KbMatchServerStandIn standIn = standIn(port, "another-token");
        try (AnnotationConfigApplicationContext context = context(port, "5000")) {
            RestException e = assertThrows(RestException.class, () -> context.getBean(IMatchApi.class)
                    .getMatches(SignatureVersion.getCurrentSignatureVersion(), nodes(SHA1)));
            // A refused token comes out as 402 PAYMENT_REQUIRED carrying
            // KB_MATCH_UNAUTHORIZED_CODE.
            assertEquals(HttpStatus.PAYMENT_REQUIRED, e.getHttpStatus());
            assertEquals(KbMatchMessages.KB_MATCH_UNAUTHORIZED_CODE, e.getRestErrorData().getErrorCode());
        } finally {
            standIn.stop();
        }
    }

    @Test
    void aMatchOutlastingTheTimeoutGivesNoMatches() throws Exception {
        // The bound socket accepts connections but never answers. With a 300 ms timeout, the
        // future must resolve to an empty map well within 5 seconds rather than throwing. The
        // resources close in reverse order, so the context closes before the socket.
        try (ServerSocket silent = new ServerSocket(0);
                AnnotationConfigApplicationContext context = context(silent.getLocalPort(), "300")) {
            IKbMatchAsyncApi kbMatch = context.getBean(IKbMatchAsyncApi.class);
            long start = System.currentTimeMillis();
            Map<String, MatchHolder> matches = kbMatch
                    .getFuture(kbMatch.getMatches(SignatureVersion.getCurrentSignatureVersion(), nodes(SHA1)));
            assertTrue(matches.isEmpty());
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }
}

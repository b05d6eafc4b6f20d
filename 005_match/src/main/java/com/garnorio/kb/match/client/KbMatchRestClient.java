/*
 * Sends batches of node signatures to a remote match service over REST and returns the service's
 * answer as a map of keyed MatchHolder values. The constructor fixes the scheme and a normalised
 * sub-path, then builds the endpoint once from the host and port properties. A callback on those
 * two properties rebuilds the endpoint whenever either one changes. getMatches posts through
 * whichever RestResourceClient was built most recently, tagging the request with the signature
 * version header.
 */
package com.garnorio.kb.match.client;

import com.garnorio.core.json.JsonPage;
import com.garnorio.core.properties.api.Property;
import com.garnorio.core.properties.api.PropertyCallback;
import com.garnorio.core.properties.api.PropertyManager;
import com.garnorio.core.rest.ListHolder;
import com.garnorio.core.rest.client.RestResourceClient;
import com.telnovia.blackduck.common.api.Version;
import com.garnorio.kb.match.api.IMatchApi;
import com.garnorio.kb.match.api.MatchHolder;
import com.garnorio.kb.match.api.NodeSignature;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriComponentsBuilder;

@Validated
public class KbMatchRestClient implements IMatchApi {

    /**
     * Header that tells the service which signature format the posted body uses; its value is the
     * version's string form.
     */
    private static final String SCAN_SIGNATURE_VERSION_HTTP_HEADER = "X-BDS-ScanSignatureVersion";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final PropertyManager propertyManager;

    /**
     * Not final because setEndPoint replaces it, both from the constructor and from the property
     * callback.
     */
    private RestResourceClient<String> client;

    private final RestOperations restTemplate;

    private final String sub;

    private final String scheme;

    public KbMatchRestClient(PropertyManager propertyManager, String scheme, String subPath, RestOperations restTemplate) {
        this.propertyManager = propertyManager;
        this.restTemplate = restTemplate;
        this.scheme = scheme;

        Property<String> hostProperty = propertyManager.getProperty("blackduck.kbmatch.host", "caliban");
        @SuppressWarnings("boxing")
        Property<Integer> portProperty = propertyManager.getIntegerProperty("blackduck.kbmatch.port", 8081);
        // Makes sure the path joins the host cleanly: "match" becomes "/match", and "/match" stays
        // as it is.
        this.sub = subPath.startsWith("/") ? subPath : "/" + subPath;

        // One callback instance is shared by both properties, so a change to either host or port
        // triggers the same full endpoint rebuild.
        PropertyCallback propertyCallback = new ResetEndPointCallBack();
        hostProperty.addCallback(propertyCallback);
        portProperty.addCallback(propertyCallback);

        // Must run after sub and scheme are assigned, since setEndPoint reads both fields to build
        // the URI.
        setEndPoint();
    }

    /**
     * Inner (non-static) class so it can reach the enclosing client's setEndPoint.
     */
    protected final class ResetEndPointCallBack extends PropertyCallback {
        @Override
        public void execute() {

            KbMatchRestClient.this.setEndPoint();
        }
    }

    /**
     * Reads the current host and port each time, so a property change takes effect on the next
     * call.
     */
    public final void setEndPoint() {
        String host = this.propertyManager.getRequiredPropertyValue("blackduck.kbmatch.host");
        Integer port = this.propertyManager.getRequiredPropertyValue("blackduck.kbmatch.port", Integer.class);

        String uri = UriComponentsBuilder.newInstance().scheme(this.scheme).host(host).port(port).path(this.sub).build().toUriString();
        this.logger.debug("KbMatchRestClient url={}", uri);
        this.logger.info("Updating kbMatch rest endpoint - host: {} port: {}", host, port);
        // Replaces the whole client instead of changing it in place; calls already holding the old
        // instance keep their old URI.
        this.client = new RestResourceClient<>(uri, null, this.restTemplate, String.class);

    }

    @Override
    public Map<String, MatchHolder> getMatches(final Version signatureVersion, final Collection<NodeSignature> nodeSignatures) {
        // Taken before the request so the error log can report how long the failed call took.
        long startTime = System.currentTimeMillis();
        try {
            // Generating the HTTP request with the correct version for the header and ListHolder for the body.
            ListHolder<NodeSignature> nodeSignaturesHolder = new ListHolder<>(Lists.newArrayList(nodeSignatures));
            HttpHeaders headers = makeHeaderWithSignatureVersion(signatureVersion);
            HttpEntity<ListHolder<NodeSignature>> httpEntity = new HttpEntity<>(nodeSignaturesHolder, headers);

            // Call the REST client with the HTTP request and convert the JSON into a map.
            String json = this.client.postAndReturnJson(null, httpEntity, new Object[0]);
            Map<String, MatchHolder> map = JsonPage.readMap(json, String.class, MatchHolder.class);

            return map;
        } catch (Exception e) {
            // Logs with the elapsed time, then rethrows the same exception so the caller still
            // sees the failure.
            this.logger.error("Exception in getMatches(nodeSignatures). After " + (System.currentTimeMillis() - startTime) + " ms.", e);
            throw e;
        }
    }

    /**
     * Create the HTTP header with the given signature version.
     *
     * @param signatureVersion
     *            Version - the Version of the signature to put in the header.
     * @return the HTTP header.
     */
    private HttpHeaders makeHeaderWithSignatureVersion(Version signatureVersion) {
        HttpHeaders headers = new HttpHeaders();
        // String.valueOf turns a null version into the text "null" instead of throwing.
        headers.add(SCAN_SIGNATURE_VERSION_HTTP_HEADER, String.valueOf(signatureVersion));
        return headers;
    }

}

package com.garnorio.scan.scanner.client;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.rest.client.RestResourceClient;
import com.garnorio.core.rest.client.RestResourcePathBuilder;
import com.garnorio.scan.processor.api.IScannerApi;
import com.garnorio.scan.processor.api.Scan;
import com.garnorio.scan.processor.api.ScanContainer;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.web.client.RestOperations;

/**
 * REST client for the scan API. Only create, get and lookup by owner token are supported; the
 * other operations throw UnsupportedOperationException.
 */
public class ScannerRestClient implements IScannerApi {
    private static final String SCAN_SERVICE_PATH = "/api/v1/scans";

    /**
     * The {ownerEntityKeyToken} placeholder is filled from the argument passed to getPage.
     */
    private static final String SCAN_OWNER_ENTITY_SERVICE_PATH = SCAN_SERVICE_PATH + "/ownerEntityKeyToken/{ownerEntityKeyToken}";

    private static final String SINGLE_SCAN_RELATIVE_PATH = "{scanId}";

    private final RestResourceClient<Scan> scanClient;

    private final RestResourceClient<Scan> scanByOwnerEntityKeyToken;

    /**
     * Construct the client for all the Scan rest calls to the server
     *
     * @param scheme
     *            default connect scheme
     * @param serviceHost
     *            hostname of the server
     * @param servicePort
     *            port the server is listening on
     * @param restTemplate
     *            ssl/non and rs libraries configuration
     */
    public ScannerRestClient(final String scheme, final String serviceHost, final int servicePort, final RestOperations restTemplate) {
        this(scheme, serviceHost, servicePort, null, restTemplate);
    }

    /**
     * Construct the client for all the Scan rest calls to the server
     *
     * @param scheme
     *            default connect scheme
     * @param serviceHost
     *            hostname of the server
     * @param servicePort
     *            port the server is listening on
     * @param context
     *            URL context path
     * @param restTemplate
     *            ssl/non and rs libraries configuration
     */
    public ScannerRestClient(final String scheme, final String serviceHost, final int servicePort, final String context, final RestOperations restTemplate) {
        // A null context adds nothing to the path. A non-null context gains a leading slash, so it
        // must not already begin with one, or the path gets "//". For example, context "hub" gives
        // "/hub/api/v1/scans".
        final String contextPath = (context == null) ? "" : "/" + context;

        scanClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + SCAN_SERVICE_PATH, SINGLE_SCAN_RELATIVE_PATH,
                restTemplate, Scan.class);
        // There is no single-resource path here, so this client serves page queries only.
        scanByOwnerEntityKeyToken = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + SCAN_OWNER_ENTITY_SERVICE_PATH, null,
                restTemplate, Scan.class);
    }

    @Override
    public Scan create(final ScanContainer scanContainer) {
        // The scan container is posted to the collection path, and the server returns the created
        // Scan.
        return scanClient.post(null, scanContainer);
    }

    @Override
    public Optional<Scan> get(final UUID scanId) {
        // Unlike a plain get, a missing scan comes back as an absent Optional.
        final Optional<Scan> result = scanClient.getOptional(null, scanId);
        return result;
    }

    @Override
    public Page<Scan> findByOwnerEntityKeyToken(final PageRequest pageRequest, final String ownerEntityKeyToken) {
        // Paging parameters come from pageRequest, and the token fills the path placeholder.
        final RestResourcePathBuilder builder = RestResourcePathBuilder.instance(pageRequest);
        return scanByOwnerEntityKeyToken.getPage(builder, ownerEntityKeyToken);
    }

    @Override
    public void deleteScan(final UUID id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Scan> findAll() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<UUID, Scan> findByIds(final Collection<UUID> scanIdCollection) {
        throw new UnsupportedOperationException();
    }

}

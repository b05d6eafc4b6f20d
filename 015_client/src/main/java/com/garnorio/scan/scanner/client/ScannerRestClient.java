/*
 * Exposes the scanner API over REST by wiring three resource clients to one scheme, host, port,
 * optional context prefix and RestOperations instance. Scan creation and lookup by id use the
 * scans collection path, paged lookup uses a path templated on the owner entity key token, and the
 * signature version has its own endpoint. Supported methods forward their arguments to one of
 * these clients.
 */
package com.garnorio.scan.scanner.client;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.rest.client.RestResourceClient;
import com.garnorio.core.rest.client.RestResourcePathBuilder;
import com.telnovia.blackduck.common.api.Version;
import com.garnorio.scan.scanner.api.IScannerApi;
import com.garnorio.scan.scanner.api.Scan;
import com.garnorio.scan.scanner.api.ScanContainer;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.web.client.RestOperations;

public class ScannerRestClient implements IScannerApi {
    private static final String SCAN_SERVICE_PATH = "/api/v1/scans";

    private static final String SCAN_SIGNATURE_VERSION_PATH = "/api/v1/scans/signatureVersion";

    /**
     * The ownerEntityKeyToken placeholder sits in the base path rather than a relative path, and
     * the token is passed to getPage alongside this path.
     */
    private static final String SCAN_OWNER_ENTITY_SERVICE_PATH = "/api/v1/scans/ownerEntityKeyToken/{ownerEntityKeyToken}";

    /**
     * Only the scans client gets this relative path, so get can address a single scan by id; the
     * other two clients pass null instead.
     */
    private static final String SINGLE_SCAN_RELATIVE_PATH = "{scanId}";

    private final RestResourceClient<Scan> scanClient;

    private final RestResourceClient<Scan> scanByOwnerEntityKeyToken;

    private final RestResourceClient<Version> scannerSignatureVersionClient;

    public ScannerRestClient(final String scheme, final String serviceHost, final int servicePort, final RestOperations restTemplate) {
	// Passing a null context makes every base path start directly at /api/v1.
	this(scheme, serviceHost, servicePort, null, restTemplate);
    }

    public ScannerRestClient(final String scheme, final String serviceHost, final int servicePort, final String context, final RestOperations restTemplate) {
	// For example, context "app" gives "/app/api/v1/scans", while null gives "/api/v1/scans".
	final String contextPath = (context == null) ? "" : "/" + context;
	scanClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + SCAN_SERVICE_PATH, SINGLE_SCAN_RELATIVE_PATH, restTemplate, Scan.class);
	scanByOwnerEntityKeyToken = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + SCAN_OWNER_ENTITY_SERVICE_PATH, null, restTemplate, Scan.class);
	scannerSignatureVersionClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + SCAN_SIGNATURE_VERSION_PATH, null, restTemplate, Version.class);
    }

    @Override
    public Scan create(final ScanContainer scanContainer) {
	return scanClient.post(null, scanContainer);
    }

    @Override
    public Optional<Scan> get(final UUID scanId) {
	// The id is the only path argument here, with no path builder.
	final Optional<Scan> result = scanClient.getOptional(null, scanId);
	return result;
    }

    @Override
    public Page<Scan> findByOwnerEntityKeyToken(final PageRequest pageRequest, final String ownerEntityKeyToken) {
	// The builder is made from the page request so that getPage receives the paging details
	// together with the token.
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

    @Override
    public Version getSignatureVersion() {
	return scannerSignatureVersionClient.getSingle(null);
    }
}

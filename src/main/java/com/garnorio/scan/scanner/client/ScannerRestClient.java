/*
 * Implements the scanner API as a remote client that sends each supported operation over HTTP
 * through one of four resource clients, each bound to a fixed service path. The constructor builds
 * all four from the same scheme, host, port and RestOperations, and puts an optional context
 * segment in front of every path. Scan creation and updates go to the scans path, status updates
 * to a separate status path, owner lookups to a templated path paged by the caller's request, and
 * the signature version to its own path. The clients are final and never replaced after
 * construction.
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
import com.garnorio.scan.scanner.api.ScanStatus;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.web.client.RestOperations;

/**
 * Rest Client for scanner.
 */
public class ScannerRestClient implements IScannerApi {
    private static final String SCAN_SERVICE_PATH = "/api/v1/scans";

    private static final String SCAN_STATUS_SERVICE_PATH = "/api/v1/scanstatus";

    private static final String SCAN_SIGNATURE_VERSION_PATH = "/api/v1/scans/signatureVersion";

    private static final String SCAN_OWNER_ENTITY_SERVICE_PATH = "/api/v1/scans/ownerEntityKeyToken/{ownerEntityKeyToken}";

    /**
     * Relative template for single-scan calls; only the scans and scan-status clients get it,
     * while the other two clients get null.
     */
    private static final String SINGLE_SCAN_RELATIVE_PATH = "{scanId}";

    private final RestResourceClient<Scan> scanClient;

    private final RestResourceClient<Scan> scanStatusClient;

    private final RestResourceClient<Scan> scanByOwnerEntityKeyToken;

    private final RestResourceClient<Version> scannerSignatureVersionClient;

    public ScannerRestClient(String scheme, String serviceHost, int servicePort, RestOperations restTemplate) {
	// A null context leaves every service path without a prefix, for example /api/v1/scans.
	this(scheme, serviceHost, servicePort, null, restTemplate);
    }

    public ScannerRestClient(String scheme, String serviceHost, int servicePort, String context,
	    RestOperations restTemplate) {
	String contextPath = "";
	if (context != null) {
	    // For example, a context of "app" turns the scans path into "/app/api/v1/scans".
	    contextPath = '/' + context;
	}
	scanClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + SCAN_SERVICE_PATH,
		SINGLE_SCAN_RELATIVE_PATH, restTemplate, Scan.class);
	scanStatusClient = new RestResourceClient<>(scheme, serviceHost, servicePort,
		contextPath + SCAN_STATUS_SERVICE_PATH, SINGLE_SCAN_RELATIVE_PATH, restTemplate, Scan.class);
	// The owner path already holds its own {ownerEntityKeyToken} placeholder, so no single-item
	// relative path is given.
	scanByOwnerEntityKeyToken = new RestResourceClient<>(scheme, serviceHost, servicePort,
		contextPath + SCAN_OWNER_ENTITY_SERVICE_PATH, null, restTemplate, Scan.class);

	scannerSignatureVersionClient = new RestResourceClient<>(scheme, serviceHost, servicePort,
		contextPath + SCAN_SIGNATURE_VERSION_PATH, null, restTemplate, Version.class);

    }

    @Override
    public Scan create(ScanContainer scanContainer) {
	// Posts the container to the scans path and returns the Scan built from the reply; createScan
	// makes the same call.
	return scanClient.post(null, scanContainer);
    }

    @Override
    public com.google.common.base.Optional<Scan> get(UUID scanId) {
	// The scan id is passed as the value for the single-scan relative path, and the result is a
	// Guava Optional, so callers must check presence.
	return scanClient.getOptional(null, scanId);
    }

    @Override
    public Page<Scan> findByOwnerEntityKeyToken(PageRequest pageRequest, String ownerEntityKeyToken) {
	// The builder is made from the page request so that paging goes with the call; the token is
	// passed as the value for the owner placeholder.
	RestResourcePathBuilder builder = RestResourcePathBuilder.instance(pageRequest);
	return scanByOwnerEntityKeyToken.getPage(builder, ownerEntityKeyToken);
    }

    @Override
    public void deleteScan(UUID id) {
	throw new UnsupportedOperationException();
    }

    @Override
    public List<Scan> findAll() {
	throw new UnsupportedOperationException();
    }

    @Override
    public Map<UUID, Scan> findByIds(Collection<UUID> scanIdCollection) {
	throw new UnsupportedOperationException();
    }

    @Override
    public Version getSignatureVersion() {
	// Neither a relative path nor an id is given: this reads the single Version found at the
	// signature-version path.
	return scannerSignatureVersionClient.getSingle(null);
    }

    @Override
    public Scan createScan(ScanContainer scanContainer) {
	return scanClient.post(null, scanContainer);
    }

    @Override
    public Scan update(ScanContainer scanContainer) {
	// The target id is read from the container itself, so the container must already carry the id
	// of the scan it replaces.
	return scanClient.putSingle(null, scanContainer, scanContainer.getScanId());
    }

    @Override
    public Scan updateScanStatus(ScanStatus scanStatus) {
	// Sends the status object to the separate scan-status path and uses the status's own id as the
	// single-scan key.
	return scanStatusClient.putSingle(null, scanStatus, scanStatus.getId());
    }
}

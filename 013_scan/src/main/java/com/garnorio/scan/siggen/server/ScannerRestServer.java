/*
 * Exposes the scanner API over HTTP as JSON: each handler delegates to the injected IScannerApi
 * and wraps the result through one shared RestResponses builder. Errors are converted by the
 * exception handler passed to the superclass. The routes cover the signature version, scan
 * creation, lookup by id and paged lookup by owner entity key token.
 */
package com.garnorio.scan.siggen.server;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.rest.server.RestExceptionHandler;
import com.garnorio.core.rest.server.RestResponses;
import com.garnorio.core.rest.server.RestServerSupport;
import com.telnovia.blackduck.common.api.Version;
import com.garnorio.scan.scanner.api.IScannerApi;
import com.garnorio.scan.scanner.api.Scan;
import com.garnorio.scan.scanner.api.ScanContainer;
import com.google.common.base.Optional;

import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ScannerRestServer extends RestServerSupport {
    private final RestResponses responses = RestResponses.json();

    private final IScannerApi scannerApi;

    public ScannerRestServer(final IScannerApi scannerApi, final RestExceptionHandler exceptionConverter) {
        super(exceptionConverter);

        // Construction fails early when no API is supplied, so the handlers never need to check it
        // for null.
        Assert.notNull(scannerApi);
        this.scannerApi = scannerApi;
    }

    @RequestMapping(value = "/v1/scans/signatureVersion", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Version> getSignatureVersion() {
        Version version = scannerApi.getSignatureVersion();
        return responses.ok(version);
    }

    @RequestMapping(value = "/v1/scans", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Scan> create(@RequestBody final ScanContainer scanContainer) {
        Scan scan = scannerApi.create(scanContainer);
        return responses.created(scan);
    }

    @RequestMapping(value = "/v1/scans/{scanId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Scan> get(@PathVariable UUID scanId) {
        Optional<Scan> optionalScan = scannerApi.get(scanId);
        // The superclass helper checkPresent unwraps the Guava Optional before the scan is
        // returned with ok.
        Scan scan = checkPresent(optionalScan);
        return responses.ok(scan);

    }

    /**
     * The literal segment ownerEntityKeyToken keeps this route apart from /v1/scans/{scanId};
     * pageRequest has no annotation, so Spring binds it from the request rather than from the
     * path.
     */
    @RequestMapping(value = "/v1/scans/ownerEntityKeyToken/{ownerEntityKeyToken}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Page<Scan>> findByOwnerEntityKeyToken(PageRequest pageRequest, @PathVariable String ownerEntityKeyToken) {
        Assert.notNull(pageRequest);
        Page<Scan> scanPage = scannerApi.findByOwnerEntityKeyToken(pageRequest, ownerEntityKeyToken);
        return responses.ok(scanPage);
    }
}

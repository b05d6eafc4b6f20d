/*
 * Serves the scanner API as JSON endpoints under /v1, with each handler passing its request to the
 * injected IScannerApi and wrapping the result in the shared RestResponses builder. Writes answer
 * with a created response and reads answer with ok. The scan-update handler makes two calls in
 * order: it first records a PERSISTING status for the path id, then stores the container. Creation
 * sets no status first.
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
import com.garnorio.scan.scanner.api.ScanStatus;
import com.garnorio.scan.siggen.api.Status;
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
    /**
     * Built once and reused by every handler to produce JSON responses.
     */
    private final RestResponses responses = RestResponses.json();
    private final IScannerApi scannerApi;

    public ScannerRestServer(final IScannerApi scannerApi, RestExceptionHandler exceptionHandler) {
        super(exceptionHandler);
        // Construction fails when no scanner API is given, so the handlers need no null check.
        Assert.notNull(scannerApi);
        this.scannerApi = scannerApi;
    }

    @RequestMapping(value = "/v1/scans/signatureVersion", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Version> getSignatureVersion() {
        Version version = scannerApi.getSignatureVersion();
        return responses.ok(version);
    }

    /**
     * The path id goes only into the status record, and the container is passed to update as
     * received.
     */
    @RequestMapping(value = "/v1/scans/{scanId}", method = RequestMethod.PUT)
    public @ResponseBody
    ResponseEntity<Scan> update(@RequestBody final ScanContainer scanContainer, @PathVariable("scanId") final UUID scanId) {
        // mark the scan as persisting before storing the update
        scannerApi.updateScanStatus(new ScanStatus(scanId, Status.PERSISTING, null));
        final Scan updatedScan = scannerApi.update(scanContainer);
        return responses.created(updatedScan);
    }

    /**
     * This uses a separate path from the scan update, so the two PUT handlers differ by URL. The
     * path id is not read here, and the body's status is applied as sent.
     */
    @RequestMapping(value = "/v1/scanstatus/{scanId}", method = RequestMethod.PUT)
    public @ResponseBody
    ResponseEntity<Scan> update(@RequestBody final ScanStatus scanStatus, @PathVariable("scanId") final UUID scanId) {
        final Scan scan = scannerApi.updateScanStatus(scanStatus);
        return responses.created(scan);
    }

    @RequestMapping(value = "/v1/scans", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Scan> create(@RequestBody final ScanContainer scanContainer) {
        final Scan scan = scannerApi.create(scanContainer);
        return responses.created(scan);
    }

    @RequestMapping(value = "/v1/scans/{scanId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Scan> get(@PathVariable final UUID scanId) {
        final Optional<Scan> scanOptional = scannerApi.get(scanId);
        // The inherited checkPresent handles the Optional from the API, and its result is cast
        // back to Scan.
        final Scan scan = (Scan) checkPresent(scanOptional);
        return responses.ok(scan);
    }

    @RequestMapping(value = "/v1/scans/ownerEntityKeyToken/{ownerEntityKeyToken}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Page<Scan>> findByOwnerEntityKeyToken(final PageRequest pageRequest, @PathVariable final String ownerEntityKeyToken) {
        Assert.notNull(pageRequest);
        final Page<Scan> scanPage = scannerApi.findByOwnerEntityKeyToken(pageRequest, ownerEntityKeyToken);
        return responses.ok(scanPage);
    }

}

/*
 * Entity-type handler for scans, registered with the prefix SN, the URI name scans and the EScan
 * entity. Each lookup is wrapped in a Callable and run through a RunAsService, so it executes in
 * that service's context rather than the caller's. The scan is fetched from the scanner API, and
 * its audit relation is the scan group that the scan group API finds for it.
 */
package com.garnorio.scan.siggen.impl;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.impl.AbstractEntityTypeHandler;
import com.garnorio.core.security.IRunAsService;
import com.garnorio.core.security.impl.RunAsService;
import com.garnorio.scan.scanner.api.IScannerApi;
import com.garnorio.scan.scanner.api.Scan;
import com.garnorio.scan.siggen.api.IScanGroupApi;
import com.garnorio.scan.siggen.api.ScanGroup;
import com.garnorio.scan.siggen.entity.EScan;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * IEntityTypeHandler implementation for {@link Scan}s.
 */
public class ScanEntityTypeHandler extends AbstractEntityTypeHandler<Scan> {
    private final IScannerApi scannerApi;
    private final IScanGroupApi scanGroupApi;
    /**
     * Created here rather than injected, so every handler instance has its own RunAsService.
     */
    private final IRunAsService runAsService = new RunAsService();

    private static final String URI_NAME = "scans";

    public ScanEntityTypeHandler(IScannerApi scannerApi, IScanGroupApi scanGroupApi) {
        super("SN", URI_NAME, EScan.class);
        this.scannerApi = scannerApi;
        this.scanGroupApi = scanGroupApi;
    }

    /**
     * Returns at most one key, the key of the scan's group. A missing scan and a scan without a
     * group both give an empty set rather than an error.
     */
    @Override
    public Set<EntityKey> getRelatedAuditEntities(UUID entityId) {
        Optional<Scan> opScan = retrieve(entityId);
        if (opScan.isPresent()) {
            Scan scanContainer = opScan.get();
            Optional<ScanGroup> groupOp = retrieveScanGroup(scanContainer);
            if (groupOp.isPresent()) {
                ScanGroup scanGroup =groupOp.get(); 
                return ImmutableSet.of(EntityKey.entityKey(scanGroup));
            } else {
                return Collections.emptySet();
            }

        } else {
            return Collections.emptySet();
        }
    }

    @Override
    public Optional<Scan> retrieve(UUID entityId) {
        Callable<Optional<Scan>> getCallable = new Callable<Optional<Scan>>() {
            @Override
            public Optional<Scan> call() {
                return scannerApi.get(entityId);
            }
        };
        return runAsService.run(getCallable);
    }

    /**
     * The scan is captured by the anonymous Callable, which is why the parameter is final.
     */
    private Optional<ScanGroup> retrieveScanGroup(final Scan scan) {
        Callable<Optional<ScanGroup>> findScanGroupCallable = new Callable<Optional<ScanGroup>>() {
            @Override
            public Optional<ScanGroup> call() {
                return scanGroupApi.findScanGroupByScan(scan); 

            }
        };

        return runAsService.run(findScanGroupCallable);
    }
}

/*
 * Validates uploaded scan containers, stores them as scan records with a composite element tree,
 * tracks each scan's status and looks scans up. The create and update paths first run the
 * container checks: scanner version at least the minimum, signature version equal to the current
 * one, a host name, and a valid owner token if one is given. They then persist the scan, build and
 * persist the composite element from the node list, link a scan group and post a ScanCreated
 * event. update works on an already stored scan and records failures as a status instead of
 * throwing. Status changes from updateScanStatus commit in their own transaction.
 */
package com.garnorio.scan.siggen.impl;

import com.garnorio.core.auth.IUserContext;
import com.garnorio.core.event.IEventEngine;
import com.garnorio.core.exception.ExceptionHandler;
import com.garnorio.core.jpa.repository.ICrudChecker;
import com.garnorio.core.jpa.repository.IEventFactory;
import com.garnorio.core.jpa.repository.impl.StandardCrudChecker;
import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.page.support.PageUtil;
import com.garnorio.core.security.IPermissionChecker;
import com.garnorio.core.security.IRunAsService;
import com.garnorio.core.security.impl.RunAsService;
import com.garnorio.core.util.BeanConverter;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;
import com.telnovia.blackduck.common.api.Version;
import com.garnorio.kb.match.api.SignatureVersion;
import com.garnorio.scan.scanner.api.IScannerApi;
import com.garnorio.scan.scanner.api.OwnerEntityKeyToken;
import com.garnorio.scan.scanner.api.Scan;
import com.garnorio.scan.scanner.api.ScanContainer;
import com.garnorio.scan.scanner.api.ScanStatus;
import com.garnorio.scan.siggen.api.IComponentVersionParser;
import com.garnorio.scan.siggen.api.IScanGroupApi;
import com.garnorio.scan.siggen.api.ScanCreated;
import com.garnorio.scan.siggen.api.ScanDeleted;
import com.garnorio.scan.siggen.api.ScanGroup;
import com.garnorio.scan.siggen.api.ScanUpdated;
import com.garnorio.scan.siggen.api.Status;
import com.garnorio.scan.siggen.entity.ECompositeElement;
import com.garnorio.scan.siggen.entity.EScan;
import com.garnorio.scan.siggen.entity.QEScan;
import com.garnorio.scan.siggen.i18n.ScanMessages;
import com.garnorio.scan.siggen.repository.ICompositeElementRepository;
import com.garnorio.scan.siggen.repository.IScanRepository;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.mysema.query.types.OrderSpecifier;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;

/**
 *
 * Handles the work to convert a scan container into composite elements
 *
 *
 */

@Transactional
@Validated
public class ScannerApi implements IScannerApi {
    // TODO Consider moving some of the logic created into command pattern classes ...
    private final IEventFactory<Scan> deleteEventFactory = new IEventFactory<Scan>() {

        // Builds the ScanDeleted event that deleteScan hands to the repository along with the
        // deleted bean.
        @Override
        public Object createEvent(Scan bean) {
            return new ScanDeleted(bean);
        }

    };

    private final IEventFactory<Scan> updateEventFactory = new IEventFactory<Scan>() {

        @Override
        public Object createEvent(Scan bean) {
            return new ScanUpdated(bean);
        }
    };

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final IScanRepository scanRepository;

    private final ICompositeElementRepository compositeElementRepository;

    private final ValidationExceptionHandler validation;

    private final IEventEngine eventEngine;

    private final IUserContext userContext;

    private final IScanGroupApi scanGroupApi;

    /**
     * Built in the constructor for the "SCAN" key and passed on the create and delete calls; every
     * updateAndFlush call in this class passes null instead.
     */
    private final ICrudChecker<EScan> crudChecker;

    /**
     * Created directly rather than injected, and used only to resolve the current signature
     * version during container validation.
     */
    private final IRunAsService runAsService;

    private final IComponentVersionParser componentVersionParser;

    /**
     * A container whose scanner version compares lower than this is rejected by
     * validateScannerVersion; an equal version passes.
     */
    private final Version cliVersionMinimum = new Version(1, 14, 0);

    /**
     * Wraps getSignatureVersion so the run-as service can invoke it as a Callable.
     */
    private final Callable<Version> signatureVersionCallable = new Callable<Version>() {

        @Override
        public Version call() {
            return getSignatureVersion();
        }

    };

    /**
     * exceptionHandler and permissionChecker are not kept as fields; they are only used to build
     * the crud checker.
     */
    public ScannerApi(IScanRepository scanRepository, ValidationExceptionHandler validationExceptionHandler,
            ICompositeElementRepository compositeElementRepository, IEventEngine eventEngine, IUserContext userContext,
            IScanGroupApi scanGroupApi, IPermissionChecker permissionChecker, ExceptionHandler exceptionHandler,
            IComponentVersionParser componentVersionParser) {
        this.scanRepository = scanRepository;
        this.validation = validationExceptionHandler;
        this.compositeElementRepository = compositeElementRepository;
        this.eventEngine = eventEngine;
        this.userContext = userContext;
        this.scanGroupApi = scanGroupApi;
        this.componentVersionParser = componentVersionParser;
        this.crudChecker = new StandardCrudChecker(exceptionHandler, permissionChecker, "SCAN");
        this.runAsService = new RunAsService();
    }

    @Override
    public Version getSignatureVersion() {
        // Container signature versions must equal this value exactly, as checked in
        // validateSignatureVersion.
        return SignatureVersion.getCurrentSignatureVersion();
    }

    @Override
    public Scan createScan(ScanContainer scanContainer) {
        logger.debug("createScan(scanContainer:{})...", scanContainer);
        // TODO require scanNodeList
        EScan eScan = new ScanBuilder(scanContainer, userContext).build();
        eScan.setStatus(Status.SCANNING);
        EScan createdEScan = scanRepository.createAndFlush(eScan, crudChecker);
        Scan scan = createdEScan.convert();
        return scan;
    }

    @Override
    public Scan create(ScanContainer scanContainer) {
        logger.debug("create(scanContainer:{})...", scanContainer);
        // Every check runs before any repository call, so a rejected container leaves nothing
        // persisted.
        validateScanContainer(scanContainer);
        // java bean validation will catch missing scanCollection
        // if null by now, ignore the set of nodes (only create a scan.)
        if (CollectionUtils.isEmpty(scanContainer.getScanNodeList())) {
            return createScan(scanContainer);
        }
        EScan eScan = new ScanBuilder(scanContainer, userContext).build();
        // The scan is flushed before the builder runs, so the composite element is built against
        // the stored entity.
        EScan createdEScan = scanRepository.createAndFlush(eScan, crudChecker);
        CompositeElementBuilder compositeElementBuilder = newCompositeElementBuilder(createdEScan,
                componentVersionParser);
        ECompositeElement eCompositeElement = compositeElementBuilder.build(scanContainer.getScanNodeList());
        // The timing covers only the composite element persist; for example a start of 1000 ms and
        // an end of 1250 ms stores 250.
        long startTimeMs = System.currentTimeMillis();
        compositeElementRepository.createAndFlush(eCompositeElement, null);
        createdEScan.setTimeToPersistMs(System.currentTimeMillis() - startTimeMs);
        // The scan is marked complete only after its composite element is flushed, then written
        // back so the returned Scan reflects both the timing and the completion.
        createdEScan.complete();
        EScan updatedEScan = scanRepository.updateAndFlush(createdEScan, null);
        // TODO add some embeddable configuration so this can be used or not
        long size = eCompositeElement.getSize();
        logger.debug("create(scanContainer:{}) saved CompositeElement size:{} ", scanContainer, size);
        Scan scan = updatedEScan.convert();
        // The group lookup uses the converted, completed scan, and the size read above travels in
        // the ScanCreated event.
        ScanGroup group = scanGroupApi.findOrCreateScanGroup(scan);
        logger.debug("create(scanContainer:{}) associated with ScanGroup: {} ", scanContainer,
                group.getId());
        eventEngine.post(new ScanCreated(scan, size));
        return scan;
    }

    @Override
    public Scan update(ScanContainer scanContainer) {
        logger.debug("create(scanContainer:{})...", scanContainer);
        Scan scan = null;
        EScan createdEScan = null;
        EScan updatedEScan = null;
        try {
            // If this throws, createdEScan is still null, so the catch block's setStatus does
            // nothing and the method returns null.
            createdEScan = validateScan(scanContainer);
            CompositeElementBuilder compositeElementBuilder = newCompositeElementBuilder(createdEScan,
                    componentVersionParser);
            ECompositeElement eCompositeElement = compositeElementBuilder.build(scanContainer.getScanNodeList());
            long startTimeMs = System.currentTimeMillis();
            compositeElementRepository.createAndFlush(eCompositeElement, null);
            createdEScan.setTimeToPersistMs(System.currentTimeMillis() - startTimeMs);
            long size = eCompositeElement.getSize();
            logger.debug("create(scanContainer:{}) saved CompositeElement size:{} ", scanContainer, size);
            // Unlike create, the scan is not completed here; it moves to REQUESTED_MATCH_JOB.
            updatedEScan = setStatus(createdEScan, Status.REQUESTED_MATCH_JOB);
            scan = updatedEScan.convert();
            ScanGroup group = scanGroupApi.findOrCreateScanGroup(scan);
            logger.debug("create(scanContainer:{}) associated with ScanGroup: {} ", scanContainer,
                    group.getId());
            eventEngine.post(new ScanCreated(scan, size));
        } catch (Throwable e) {
            logger.error("Failed to scan: ", e);
            updatedEScan = setStatus(createdEScan, Status.ERROR);
        }
        // Converting again makes the returned Scan show ERROR when the catch block ran.
        if (updatedEScan != null) {
            scan = updatedEScan.convert();
        }
        return scan;

    }

    /**
     * Passes a null scan straight through, which lets update call it even when the scan lookup
     * failed.
     */
    private EScan setStatus(EScan eScan, Status newStatus) {
        if (eScan != null) {
            eScan.setStatus(newStatus);
            return scanRepository.updateAndFlush(eScan, null);
        }
        return eScan;
    }

    /**
     * The lookup happens first, but a missing scan is reported only after the container checks and
     * the node-list check pass, so those errors take precedence.
     */
    private EScan validateScan(ScanContainer scanContainer) {
        EScan createdEScan = scanRepository.findOne(scanContainer.getScanId());
        validateScanContainer(scanContainer);
        // java bean validation will catch missing scanCollection
        // if empty by now, the update is rejected
        if (CollectionUtils.isEmpty(scanContainer.getScanNodeList())) {
            throw validation.createValidationException(ScanMessages.SCAN_CONTAINER_MISSING_SCAN_NODE);
        }
        if (createdEScan == null) {
            throw validation.createValidationException(ScanMessages.SCAN_NOT_FOUND, scanContainer.getScanId());
        }
        return createdEScan;
    }

    @Override
    public Optional<Scan> get(UUID scanId) {
        logger.debug("get(scanId:{})", scanId);
        // The cast narrows the repository result to Optional<Scan>.
        return (Optional<Scan>) scanRepository.findOneAndConvert(scanId);
    }

    @Override
    public void deleteScan(UUID scanId) {
        logger.debug("deleteScan(scanId:{})", scanId);
        scanRepository.deleteAndConvert(scanId, crudChecker, deleteEventFactory);
    }

    @Override
    public List<Scan> findAll() {
        List<EScan> result = scanRepository.findAll();
        return BeanConverter.convertList(result);
    }

    @Override
    public Map<UUID, Scan> findByIds(Collection<UUID> scanIdCollection) {
        Map<UUID, Scan> scanMap = Maps.newHashMap();
        if (scanIdCollection.isEmpty()) {
            return scanMap;
        }
        // The empty OrderSpecifier array asks for no particular ordering, which does not matter
        // because the results go into a map.
        List<Scan> scanList = scanRepository.findAllAndConvert(QEScan.eScan.id.in(scanIdCollection),
                new OrderSpecifier[0]);
        for (Scan scan : scanList) {
            scanMap.put(scan.getId(), scan);
        }
        return scanMap;
    }

    @Override
    public Page<Scan> findByOwnerEntityKeyToken(PageRequest pageRequest, String ownerEntityKeyToken) {
        OwnerEntityKeyToken token = new OwnerEntityKeyToken(ownerEntityKeyToken);
        if (!token.valid()) {
            throw validation.createValidationException(ScanMessages.SCAN_OWNER_KEY_INVALID, token.getToken());
        }
        String scanSourceType = token.getType();
        String scanSourceId = token.getId();
        List<EScan> eScanList = scanRepository.findByScanSourceTypeAndScanSourceId(scanSourceType, scanSourceId);
        // convert the results in memory into a single page
        Page<EScan> eScanPage = PageUtil.page(pageRequest, eScanList);
        return PageUtil.convert(eScanPage);
    }

    /**
     * Protected so a subclass can supply a different builder; by default the composite element is
     * built by CompositeElementBuilderV4.
     */
    protected CompositeElementBuilder newCompositeElementBuilder(EScan createdEScan,
            IComponentVersionParser componentVersionParser) {
        return new CompositeElementBuilderV4(createdEScan, componentVersionParser);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Scan updateScanStatus(ScanStatus scanStatus) {
        EScan createdEScan = scanRepository.findOne(scanStatus.getId());
        if (createdEScan == null) {
            throw validation.createValidationException(ScanMessages.SCAN_NOT_FOUND, scanStatus.getId());
        }
        Status newStatus = scanStatus.getStatus();
        // An incoming ERROR is narrowed by the scan's current stage: SCANNING becomes
        // ERROR_SCANNING, PERSISTING becomes ERROR_PERSISTING, MATCHING becomes ERROR_MATCHING.
        // Any other current status keeps plain ERROR, and non-ERROR statuses are stored as given.
        if (Status.ERROR.equals(scanStatus.getStatus())) {
            if (Status.SCANNING.equals(createdEScan.getStatus())) {
                newStatus = Status.ERROR_SCANNING;
            } else if (Status.PERSISTING.equals(createdEScan.getStatus())) {
                newStatus = Status.ERROR_PERSISTING;
            } else if (Status.MATCHING.equals(createdEScan.getStatus())) {
                newStatus = Status.ERROR_MATCHING;
            }
        }
        createdEScan.setStatus(newStatus);
        createdEScan.setStatusMessage(scanStatus.getStatusMessage());
        EScan updatedEScan = scanRepository.updateAndFlush(createdEScan, null);
        return updatedEScan.convert();
    }

    /**
     * The checks run in this order and the first failure throws, so a container with both an old
     * scanner version and a wrong signature version reports only the scanner version.
     */
    private void validateScanContainer(ScanContainer scanContainer) {
        validateScannerVersion(scanContainer);
        validateSignatureVersion(scanContainer);
        validateScanContainerProperties(scanContainer);
    }

    private void validateScannerVersion(ScanContainer scanContainer) {
        Version scanContainerVersion = scanContainer.getScannerVersion();
        // A null version is rejected here because compareTo below needs a value.
        if (scanContainerVersion == null) {
            throw validation.createValidationException(ScanMessages.SCAN_CONTAINER_VERSION_REQUIRED);
        }
        if (cliVersionMinimum.compareTo(scanContainerVersion) > 0) {
            logger.error("Scan client version '{}' is incompatible with HUB version '{}'. Please upgrade client.",
                    scanContainerVersion, cliVersionMinimum);
            throw validation.createValidationException(ScanMessages.SCAN_CONTAINER_INCOMPATIBLE_VERSION,
                    scanContainerVersion, cliVersionMinimum);
        }
    }

    private void validateSignatureVersion(ScanContainer scanContainer) {
        Version scanSignatureVersion = scanContainer.getSignatureVersion();
        if (scanSignatureVersion == null) {
            throw validation.createValidationException(ScanMessages.SCAN_CONTAINER_SIGNATURE_VERSION_REQUIRED);
        }

        // resolve the current signature version through the run-as service
        Version signatureVersion = runAsService.run(signatureVersionCallable);

        // Only an exact match passes; both older and newer signature versions are rejected. The
        // log line calls getSignatureVersion directly, while the exception carries the value
        // obtained through the run-as service.
        if (!scanSignatureVersion.equals(signatureVersion)) {
            logger.error(
                    "Scan client expects signature version '{}' not same as found in the scanner API implementation '{}'. Please use the correct client.",
                    scanSignatureVersion, getSignatureVersion());
            throw validation.createValidationException(ScanMessages.SCAN_CONTAINER_INCOMPATIBLE_SIGNATURE_VERSION,
                    scanSignatureVersion, signatureVersion);
        }
    }

    private void validateScanContainerProperties(ScanContainer scanContainer) {
        // Blank covers null, empty and whitespace-only host names.
        if (StringUtils.isBlank(scanContainer.getHostName())) {
            throw validation.createValidationException(ScanMessages.MISSING_PROPERTY, "HostName");
        }
        // The owner token is optional; it is checked only when it is not blank.
        if (!StringUtils.isBlank(scanContainer.getOwnerEntityKeyToken())) {
            OwnerEntityKeyToken token = new OwnerEntityKeyToken(scanContainer.getOwnerEntityKeyToken());
            if (!token.valid()) {
                throw validation.createValidationException(ScanMessages.SCAN_OWNER_KEY_INVALID, token.getToken());
            }
        }
    }

}

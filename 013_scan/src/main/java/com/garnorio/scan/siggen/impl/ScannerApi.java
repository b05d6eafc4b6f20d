/*
 * Validates scan containers sent by a scanning client, stores each scan with its composite element
 * tree, and answers lookups and deletes of stored scans. create runs its steps in a fixed order.
 * It first checks the client version, signature version, host name, owner token and node list. It
 * then flushes the EScan, builds and flushes the element tree, marks the scan complete and saves
 * it again through the run-as service, links it to a scan group, and posts a ScanCreated event
 * carrying the tree size. Reads go through the scan repository and return converted Scan beans.
 * Every scan repository write passes the crud checker built for the "SCAN" key.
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
import com.garnorio.scan.siggen.api.IComponentVersionParser;
import com.garnorio.scan.siggen.api.IScanGroupApi;
import com.garnorio.scan.siggen.api.ScanCreated;
import com.garnorio.scan.siggen.api.ScanDeleted;
import com.garnorio.scan.siggen.api.ScanGroup;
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
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;

@Transactional
@Validated
public class ScannerApi implements IScannerApi {

    /**
     * Handed to deleteAndConvert so the repository can build a ScanDeleted event from the
     * converted bean of the scan it removed.
     */
    private final IEventFactory<Scan> deleteEventFactory = new IEventFactory<Scan>() {
        @Override
        public Object createEvent(final Scan bean) {
            return new ScanDeleted(bean);
        }
    };

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final IScanRepository scanRepository;
    private final ICompositeElementRepository compositeElementRepository;
    private final ValidationExceptionHandler validation;
    private final IEventEngine eventEngine;
    private final IUserContext userContext;
    private final IScanGroupApi scanGroupApi;
    private final ICrudChecker<EScan> crudChecker;
    private final IRunAsService runAsService;
    private final IComponentVersionParser componentVersionParser;
    /**
     * validateScannerVersion rejects clients below 1.14.0, so raising this value locks out every
     * client older than the new minimum.
     */
    private final Version cliVersionMinimum = new Version(1, 14, 0);
    /**
     * Wraps getSignatureVersion so validateSignatureVersion can run that lookup through
     * runAsService.
     */
    private final Callable<Version> signatureVersionCallable = new Callable<Version>() {
        @Override
        public Version call() {
            return getSignatureVersion();
        }
    };

    public ScannerApi(
            IScanRepository scanRepository,
            ValidationExceptionHandler validationExceptionHandler,
            ICompositeElementRepository compositeElementRepository,
            IEventEngine eventEngine,
            IUserContext userContext,
            IScanGroupApi scanGroupApi,
            IPermissionChecker permissionChecker,
            ExceptionHandler exceptionHandler,
            IComponentVersionParser componentVersionParser) {
        super();
        this.scanRepository = scanRepository;
        this.validation = validationExceptionHandler;
        this.compositeElementRepository = compositeElementRepository;
        this.eventEngine = eventEngine;
        this.userContext = userContext;
        this.scanGroupApi = scanGroupApi;
        this.componentVersionParser = componentVersionParser;
        // The exception handler and permission checker are used only to build this checker and are
        // not kept as fields.
        crudChecker = new StandardCrudChecker<EScan>(exceptionHandler, permissionChecker, "SCAN");
        // Created here rather than injected, so updateCreatedScan and validateSignatureVersion
        // both use this one instance.
        this.runAsService = new RunAsService();
    }

    @Override
    public Version getSignatureVersion() {
        // A client's declared signature version must equal this value exactly, or
        // validateSignatureVersion rejects the container.
        return SignatureVersion.getCurrentSignatureVersion();
    }

    @Override
    public Scan create(final ScanContainer scanContainer) {
        logger.debug("create(scanContainer:{})...", scanContainer);
        // Validation comes first, so a rejected container leaves nothing persisted.
        validateScanContainer(scanContainer);
        EScan eScan = new ScanBuilder(scanContainer, userContext).build();
        EScan createdEScan = scanRepository.createAndFlush(eScan, crudChecker);
        // The builder gets the scan returned by createAndFlush, not the unsaved entity, so the
        // tree is built against the stored scan.
        CompositeElementBuilder compositeElementBuilder = newCompositeElementBuilder(createdEScan, componentVersionParser);
        ECompositeElement eCompositeElement = compositeElementBuilder.build(scanContainer.getScanNodeList());
        // Only the element tree write is timed, and the elapsed milliseconds are stored on the
        // scan.
        long startTimeMs = System.currentTimeMillis();
        compositeElementRepository.createAndFlush(eCompositeElement, null);
        createdEScan.setTimeToPersistMs(System.currentTimeMillis() - startTimeMs);
        createdEScan.complete();
        // The update of the completed scan runs through the run-as service
        EScan updatedEScan = updateCreatedScan(createdEScan);
        // The tree size is read after persisting and travels in the ScanCreated event, where
        // size-limit handlers add it to the existing total.
        long size = eCompositeElement.getSize();
        logger.debug("create(scanContainer:{}) saved CompositeElement size:{} ", scanContainer, size);
        Scan scan = updatedEScan.convert();
        // Grouping uses the converted bean; the group's id is only logged.
        ScanGroup group = scanGroupApi.findOrCreateScanGroup(scan);
        logger.debug("create(scanContainer:{}) associated with ScanGroup: {} ", scanContainer, group.getId());
        // The event is posted after the writes and the grouping, so a handler that propagates
        // exceptions can make create throw after the scan is stored.
        eventEngine.post(new ScanCreated(scan, size));
        return scan;
    }

    @Override
    public Optional<Scan> get(UUID scanId) {
        logger.debug("get(scanId:{})", scanId);
        return scanRepository.findOneAndConvert(scanId);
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
        final Map<UUID, Scan> scanMap = Maps.newHashMap();
        // An empty id collection returns at once without querying the repository.
        if (scanIdCollection.isEmpty()) {
            return scanMap;
        }
        // Ids with no stored scan simply do not appear in the map. The empty OrderSpecifier array
        // asks for no ordering.
        final List<Scan> scanList = scanRepository.findAllAndConvert(QEScan.eScan.id.in(scanIdCollection), new OrderSpecifier[0]);
        for (Scan scan : scanList) {
            scanMap.put(scan.getId(), scan);
        }
        return scanMap;
    }

    @Override
    public Page<Scan> findByOwnerEntityKeyToken(PageRequest pageRequest, String ownerEntityKeyToken) {
        OwnerEntityKeyToken token = new OwnerEntityKeyToken(ownerEntityKeyToken);
        // An unparseable token is rejected with SCAN_OWNER_KEY_INVALID before any query runs.
        if (!token.valid()) {
            throw validation.createValidationException(ScanMessages.SCAN_OWNER_KEY_INVALID, token.getToken());
        }

        String scanSourceType = token.getType();
        String scanSourceId = token.getId();

        // All scans for the owner are loaded first, and PageUtil.page then slices them in memory,
        // so the work grows with the owner's total scan count.
        List<EScan> eScanList = scanRepository.findByScanSourceTypeAndScanSourceId(scanSourceType, scanSourceId);

        Page<EScan> eScanPage = PageUtil.page(pageRequest, eScanList);

        return PageUtil.convert(eScanPage);
    }

    protected CompositeElementBuilder newCompositeElementBuilder(EScan createdEScan,
            IComponentVersionParser componentVersionParser) {
        // Protected factory, so a subclass can supply a different tree builder for create.
        return new CompositeElementBuilderV4(createdEScan, componentVersionParser);
    }

    private EScan updateCreatedScan(final EScan createdEScan) {
        // The update that saves the completed scan runs inside runAsService.run, and its result
        // becomes the scan create converts and returns.
        return runAsService.run(new Callable<EScan>() {
            @Override
            public EScan call() {
                return scanRepository.updateAndFlush(createdEScan, crudChecker);
            }
        });
    }

    private void validateScanContainer(ScanContainer scanContainer) {
        validateScannerVersion(scanContainer);
        validateSignatureVersion(scanContainer);
        validateScanContainerProperties(scanContainer);
        // A null or empty node list is rejected only after the version and property checks have
        // passed.
        if (CollectionUtils.isEmpty(scanContainer.getScanNodeList())) {
            throw validation.createValidationException(ScanMessages.SCAN_CONTAINER_MISSING_SCAN_NODE);
        }
    }

    private void validateScannerVersion(ScanContainer scanContainer) {
        Version scanContainerVersion = scanContainer.getScannerVersion();
        if (scanContainerVersion == null) {
            throw validation.createValidationException(ScanMessages.SCAN_CONTAINER_VERSION_REQUIRED);
        } else if (cliVersionMinimum.compareTo(scanContainerVersion) > 0) {
            logger.error("Scan client version '{}' is incompatible with HUB version '{}'. Please upgrade client.", scanContainerVersion, cliVersionMinimum);
            throw validation.createValidationException(ScanMessages.SCAN_CONTAINER_INCOMPATIBLE_VERSION, scanContainerVersion, cliVersionMinimum);
        }
    }

    private void validateSignatureVersion(ScanContainer scanContainer) {
        Version scanSignatureVersion = scanContainer.getSignatureVersion();
        if (scanSignatureVersion == null) {
            throw validation.createValidationException(ScanMessages.SCAN_CONTAINER_SIGNATURE_VERSION_REQUIRED);
        } else {
            // The server's version is fetched through the run-as service and compared with equals,
            // so a client with an older or a newer signature version is refused.
            Version signatureVersion = runAsService.run(signatureVersionCallable);
            if (!scanSignatureVersion.equals(signatureVersion)) {
                logger.error("Scan client expects signature version '{}' not same as found in the scanner API implementation '{}'. Please use the correct client.", scanSignatureVersion,
                        getSignatureVersion());
                throw validation.createValidationException(ScanMessages.SCAN_CONTAINER_INCOMPATIBLE_SIGNATURE_VERSION, scanSignatureVersion, signatureVersion);
            }
        }
    }

    private void validateScanContainerProperties(ScanContainer scanContainer) {
        // A null, empty or whitespace-only host name fails here.
        if (StringUtils.isBlank(scanContainer.getHostName())) {
            throw validation.createValidationException(ScanMessages.MISSING_PROPERTY, "HostName");
        }
        // The owner token is optional; only a non-blank token is parsed and must be valid.
        if (!StringUtils.isBlank(scanContainer.getOwnerEntityKeyToken())) {
            OwnerEntityKeyToken token = new OwnerEntityKeyToken(scanContainer.getOwnerEntityKeyToken());
            if (!token.valid()) {
                throw validation.createValidationException(ScanMessages.SCAN_OWNER_KEY_INVALID, token.getToken());
            }
        }
    }
}

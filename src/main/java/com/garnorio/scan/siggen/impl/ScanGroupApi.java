/*
 * Transactional service for scan groups, which tie a host name and base directory to a code
 * location and a current scan. Writes go through the repository together with a crud checker,
 * which checks the SCAN permission against the owning code location. Each write also passes an
 * event factory that wraps the bean in a created, updated or deleted event. Reads look groups up
 * by id or code location, or build optional filters from host name and base directory. A scan is
 * matched to its group by exact base directory and host name, and the group is created when none
 * exists yet.
 */
package com.garnorio.scan.siggen.impl;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.exception.ExceptionHandler;
import com.garnorio.core.jpa.repository.ICrudChecker;
import com.garnorio.core.jpa.repository.IEventFactory;
import com.garnorio.core.jpa.repository.impl.StandardCrudChecker;
import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.security.IPermissionChecker;
import com.garnorio.core.util.BeanConverter;
import com.garnorio.scan.scanner.api.Scan;
import com.garnorio.scan.siggen.api.IScanGroupApi;
import com.garnorio.scan.siggen.api.ScanGroup;
import com.garnorio.scan.siggen.entity.EScanGroup;
import com.garnorio.scan.siggen.entity.QEScanGroup;
import com.garnorio.scan.siggen.repository.IScanGroupRepository;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.mysema.query.types.Predicate;
import com.mysema.query.types.expr.BooleanExpression;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;

@Transactional
@Validated
public class ScanGroupApi implements IScanGroupApi {

    /**
     * Each factory maps a bean to its event object; the factory passed with a write decides which
     * event type it raises.
     */
    private final IEventFactory<ScanGroup> createEventFactory = new IEventFactory<ScanGroup>() {
        @Override
        public Object createEvent(ScanGroup bean) {
            return new ScanGroupCreated(bean);
        }
    };
    private final IEventFactory<ScanGroup> deleteEventFactory = new IEventFactory<ScanGroup>() {
        @Override
        public Object createEvent(ScanGroup bean) {
            return new ScanGroupDeleted(bean);
        }
    };
    private final IEventFactory<ScanGroup> updateEventFactory = new IEventFactory<ScanGroup>() {
        @Override
        public Object createEvent(ScanGroup bean) {
            return new ScanGroupUpdated(bean);
        }
    };

    private final IScanGroupRepository scanGroupRepository;
    private final ICrudChecker<EScanGroup> crudChecker;

    public ScanGroupApi(IScanGroupRepository scanGroupRepository, IPermissionChecker checker,
            ExceptionHandler exceptionHandler) {
        this.scanGroupRepository = scanGroupRepository;

        // Permission checks for SCAN are made against the group's owner, keyed as CL with the
        // group's code location id.
        this.crudChecker = new StandardCrudChecker<EScanGroup>(exceptionHandler, checker, "SCAN") {

            @Override
            protected EntityKey getOwnerEntityKey(EScanGroup entity) {
                return EntityKey.entityKey("CL", entity.getCodeLocationId());
            }
        };
    }

    @Override
    public ScanGroup createScanGroup(ScanGroup scanGroup) {
        return scanGroupRepository.createAndFlushConvert(scanGroup, crudChecker, createEventFactory);
    }

    @Override
    public Optional<ScanGroup> findScanGroup(UUID id) {
        return scanGroupRepository.findOneAndConvert(id);
    }

    @Override
    public void deleteScanGroup(UUID id) {
        scanGroupRepository.deleteAndConvert(id, crudChecker, deleteEventFactory);
    }

    @Override
    public Page<ScanGroup> findScanGroupsByCodeLocationId(PageRequest request,
            Collection<UUID> codeLocationIds, String hostName, String baseDir) {
        // CollectionUtils.isEmpty also treats null as empty, so a null or empty id list returns an
        // empty page without a query.
        if (CollectionUtils.isEmpty(codeLocationIds)) {
            return Page.emptyPage(0);
        } else {
            return scanGroupRepository.findAllAndConvert(getCriteria(Optional.of(codeLocationIds), hostName, baseDir),
                    request, null);
        }
    }

    @Override
    public Page<ScanGroup> findScanGroups(PageRequest request, String hostName, String baseDir) {
        // With blank host name and base dir, getCriteria returns null and that null predicate is
        // passed on as is.
        return scanGroupRepository.findAllAndConvert(getCriteria(Optional.<Collection<UUID>> absent(), hostName, baseDir),
                request, null);
    }

    @Override
    public Optional<ScanGroup> findScanGroupForCodeLocation(EntityKey codeLocationKey) {
        // Only the entity id of the key is used; its type is not checked.
        Predicate predicate = QEScanGroup.eScanGroup.codeLocationId.eq(codeLocationKey.getEntityId());
        EScanGroup eGroup = scanGroupRepository.findOne(predicate);

        return BeanConverter.convertOptional(eGroup);
    }

    /**
     * Null-tolerant AND: the first filter added starts the expression and later filters are ANDed
     * onto it.
     */
    private BooleanExpression and(BooleanExpression expression1, BooleanExpression expression2) {
        if (expression1 == null) {
            return expression2;
        } else {
            return expression1.and(expression2);
        }
    }

    /**
     * Combines up to three filters: code location id IN the list, host name contains, and base dir
     * contains. Blank strings and empty id lists add nothing; for example, hostName "build" with
     * baseDir " " gives only hostName.contains("build"). With no filters the result is null.
     */
    private Predicate getCriteria(Optional<Collection<UUID>> codeLocationIds, String hostName,
            String baseDir) {
        BooleanExpression expression = null;
        if (codeLocationIds.isPresent()) {
            Collection<UUID> clIds = codeLocationIds.get();
            if (CollectionUtils.isNotEmpty(clIds)) {
                expression = QEScanGroup.eScanGroup.codeLocationId.in(clIds);
            }
        }
        if (!StringUtils.isBlank(hostName)) {
            expression = and(expression, QEScanGroup.eScanGroup.hostName.contains(hostName));
        }
        if (!StringUtils.isBlank(baseDir)) {
            expression = and(expression, QEScanGroup.eScanGroup.baseDir.contains(baseDir));
        }
        return expression;
    }

    /**
     * Exact match on both fields. If several groups match, the first one the repository returns is
     * used. The parameter order is baseDir first, then hostName.
     */
    private Optional<ScanGroup> findSingle(String baseDir, String hostName) {
        Predicate predicate = QEScanGroup.eScanGroup.baseDir.eq(baseDir).and(QEScanGroup.eScanGroup.hostName.eq(hostName));
        Iterable<EScanGroup> itr = scanGroupRepository.findAll(predicate);
        if (itr.iterator().hasNext()) {
            return Optional.of(itr.iterator().next().convert());
        } else {
            return Optional.absent();
        }
    }

    @Override
    public ScanGroup setScanGroupCurrentScan(Scan scan) {
        // Find-or-create runs first, so a scan with a new base dir and host name pair is created
        // and flushed, then updated with the scan id: two writes, each with its own event.
        ScanGroup scanGroup = findOrCreateScanGroup(scan);
        scanGroup.setCurrentScanId(scan.getId());
        return scanGroupRepository.updateAndFlushConvert(scanGroup, crudChecker, updateEventFactory);
    }


    /**
     * Finds a group by base-dir and hostname, if one exists. Otherwise a new
     * one is created from the scan.
     */
    @Override
    public ScanGroup findOrCreateScanGroup(Scan scan) {
        // A group found here is reused even if its code location or current scan differ from the
        // scan's.
        Optional<ScanGroup> opScan = findSingle(scan.getBaseDir(), scan.getHostName());
        ScanGroup scanGroup = null;
        if (!opScan.isPresent()) {
            scanGroup = scanGroupRepository.createAndFlushConvert(new ScanGroup(scan), crudChecker,
                    createEventFactory);
        } else {
            scanGroup = opScan.get();
        }

        return scanGroup;
    }

    @Override
    public ScanGroup setCodeLocation(UUID scanGroupId, UUID codeLocationId) {
        // Loads the entity, changes it, then sends its converted bean through the checked update,
        // so the permission check and the update event apply.
        EScanGroup es = scanGroupRepository.findOne(scanGroupId);
        es.setCodeLocationId(codeLocationId);
        return scanGroupRepository.updateAndFlushConvert(es.convert(), crudChecker, updateEventFactory);
    }

    @Override
    public Map<UUID, ScanGroup> findScanGroupForCodeLocationIds(Collection<UUID> codeLocationIds) {
        // Empty input returns an immutable empty map without a query; a null input fails at
        // isEmpty.
        if (!codeLocationIds.isEmpty()) {

            Map<UUID, ScanGroup> resultMap = Maps.newHashMap();
            List<EScanGroup> sgList = scanGroupRepository.getScanGroupForCodeLocationKeys(codeLocationIds);

            for (EScanGroup eScanGroup : sgList) {
                // Keyed by code location id, so if two groups share one, the later group in the
                // list replaces the earlier one.
                resultMap.put(eScanGroup.getCodeLocationId(), eScanGroup.convert());
            }
            return resultMap;
        }
        return Collections.emptyMap();
    }

    @Override
    public ScanGroup unsetScanGroupCurrentScanId(UUID scanGroupId) {
        // Guava's Optional.get throws IllegalStateException when absent, so an unknown id fails
        // here before any update.
        ScanGroup group = findScanGroup(scanGroupId).get();
        group.setCurrentScanId(null);
        return scanGroupRepository.updateAndFlushConvert(group, crudChecker, updateEventFactory);
    }

    @Override
    public Optional<ScanGroup> findScanGroupByScan(Scan scan) {
        return findSingle(scan.getBaseDir(), scan.getHostName());
    }

    @Override
    public Optional<ScanGroup> findScanGroupByHostNameBaseDir(String hostName, String baseDir) {
        // Swaps the arguments because findSingle takes baseDir first.
        return findSingle(baseDir, hostName);
    }

}

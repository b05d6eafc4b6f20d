/*
 * Answers read-only scan queries by building Querydsl predicates over scans, scan groups and
 * composite elements. It runs them through the persistence context's entity manager or through the
 * scan repository. Scans are matched to scan groups by equal base directory and host name rather
 * than by a foreign key, and most methods share that join predicate. Incomplete-scan detection
 * runs two grouped queries, each yielding (baseDir, hostName, max scanTime) identifiers, then
 * fetches the full scans matching any of them in a single OR'ed query. Code base size is the sum
 * of the sizes of root composite elements, with one scan group optionally left out.
 */
package com.garnorio.scan.siggen.impl;

import com.garnorio.core.jpa.IPersistenceContext;
import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.util.BeanConverter;
import com.garnorio.scan.scanner.api.Scan;
import com.garnorio.scan.siggen.api.IScanQueryApi;
import com.garnorio.scan.siggen.api.ScanSearchCriteria;
import com.garnorio.scan.siggen.entity.EScan;
import com.garnorio.scan.siggen.entity.EScanGroup;
import com.garnorio.scan.siggen.entity.QECompositeElement;
import com.garnorio.scan.siggen.entity.QEScan;
import com.garnorio.scan.siggen.entity.QEScanGroup;
import com.garnorio.scan.siggen.repository.IScanRepository;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.mysema.query.Tuple;
import com.mysema.query.jpa.JPQLQuery;
import com.mysema.query.jpa.impl.JPAQuery;
import com.mysema.query.types.expr.BooleanExpression;
import com.mysema.query.types.path.ListPath;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;

/**
 * Implementation that uses the scan repository and JPA queries to look up scans
 *
 */
@Validated
public class ScanQueryApi implements IScanQueryApi {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Each query method fetches its entity manager from here at call time; none is held in a
	 * field.
	 */
	private final IPersistenceContext persistenceContext;

	private final IScanRepository scanRepository;

	public ScanQueryApi(IPersistenceContext persistenceContext,
			IScanRepository scanRepository) {
		this.persistenceContext = persistenceContext;
		this.scanRepository = scanRepository;
	}

	@Override
	public Page<Scan> searchScans(PageRequest pageRequest,
			ScanSearchCriteria criteria) {
		QEScan qeScan = QEScan.eScan;
		// Starts as null so that doAnd makes the first present criterion the whole predicate. If
		// no criterion applies, it stays null and is passed to the repository as null.
		BooleanExpression exp = null;

		// Earliest and latest are inclusive bounds (goe/loe) on scanTime, compared in epoch
		// milliseconds from getMillis().
		if (criteria.getEarliest().isPresent()) {
			exp = qeScan.scanTime.goe(criteria.getEarliest().get().getMillis());
		}

		if (criteria.getLatest().isPresent()) {
			exp = doAnd(exp, qeScan.scanTime.loe(criteria.getLatest().get()
					.getMillis()));
		}

		// Empty strings add no condition. contains is a substring match, so a baseDir of "src"
		// matches "/home/src/app".
		if (criteria.getBaseDir().isPresent()
				&& !StringUtils.isEmpty(criteria.getBaseDir().get())) {
			exp = doAnd(exp, qeScan.baseDir.contains(criteria.getBaseDir()
					.get()));
		}

		if (criteria.getHost().isPresent()
				&& !StringUtils.isEmpty(criteria.getHost().get())) {
			exp = doAnd(exp, qeScan.hostName.contains(criteria.getHost().get()));
		}

		return scanRepository.findAllAndConvert(exp, pageRequest, null);
	}

	/**
	 * An AND that tolerates null: when there is no prior predicate, the additional one is returned
	 * unchanged, so and() is never called on null.
	 */
	private BooleanExpression doAnd(BooleanExpression initial,
			BooleanExpression additional) {
		if (initial == null) {
			return additional;
		} else {
			return initial.and(additional);
		}
	}

	@Override
	public long getTotalCodeBaseSize() {
		return executeTotalCodeBaseSizeQuery(null, null);
	}

	@Override
	public long getExcludedTotalCodeBaseSize(String baseDir, String hostName) {
		// If either argument is null, no group is excluded, because the exclusion branch needs
		// both values.
		return executeTotalCodeBaseSizeQuery(baseDir, hostName);
	}

	/**
	 * Sums the size of composite elements with distanceFromRoot 0, across scans joined to their
	 * current scan group list, and returns 0 when nothing matches.
	 */
	private long executeTotalCodeBaseSizeQuery(String baseDir, String hostName) {
		EntityManager entityManager = persistenceContext.getEntityManager();
		JPQLQuery query = new JPAQuery(entityManager);
		QECompositeElement qeCompositeElement = QECompositeElement.eCompositeElement;
		query = query.from(qeCompositeElement);
		// These inner joins drop any element whose scan has an empty currentScanGroupList, so such
		// scans never add to the total.
		query = query.innerJoin(qeCompositeElement.scan);
		query = query.innerJoin(qeCompositeElement.scan.currentScanGroupList);
		BooleanExpression distanceFromRootEqualsZeroExpression = qeCompositeElement.distanceFromRoot
				.eq(0);
		// With both baseDir and hostName given, the matching scan group is left out of the sum
		if (baseDir != null && hostName != null) {
			ListPath<EScanGroup, QEScanGroup> scanGroupListPath = qeCompositeElement.scan.currentScanGroupList;
			BooleanExpression baseDirectoryExpression = scanGroupListPath
					.isNotEmpty().and(scanGroupListPath.any().baseDir.eq(baseDir));
			BooleanExpression hostNameExpression = scanGroupListPath
					.isNotEmpty().and(scanGroupListPath.any().hostName.eq(hostName));
			// The negation removes an element only when the scan's groups include one with this
			// baseDir and one with this hostName. Each any() is a separate existence test, so the
			// two matches need not be the same group.
			BooleanExpression notScanGroupIdentifierExpression = baseDirectoryExpression.and(hostNameExpression).not();
			BooleanExpression whereExpression = distanceFromRootEqualsZeroExpression.and(notScanGroupIdentifierExpression);
			query = query.where(whereExpression);
		} else {
			query = query.where(distanceFromRootEqualsZeroExpression);
		}
		// SQL SUM over zero rows yields null, which the check below turns into 0.
		Long result = query.singleResult(qeCompositeElement.size.sum());

		long totalCodeBaseSize = 0;
		if (result != null) {
			totalCodeBaseSize = result.longValue();
		}

		return totalCodeBaseSize;
	}
	/**
	 * The scans signatures are based per directory and host. We can find out
	 * the latest incomplete scan for a unique scan group data as follows.
	 * <ul>
	 * <li>If another scan for this unique data exists with a higher time than
	 * the currentScanId there is a scan waiting to complete</li>
	 * <li>If currentScanId does not exist for this unique data, there is a scan
	 * waiting to complete</li>
	 * </ul>
	 */
	@Override
	public List<Scan> getLatestIncompleteScans() {
		EntityManager entityManager = persistenceContext.getEntityManager();
		List<ScanIdentifier> scansList = Lists.newArrayList();
		scansList.addAll(scanOfGroupsWithoutCurrentScanId(entityManager));
		scansList.addAll(scanOfTimesGreaterThanCurrent(entityManager));
		// Returning early avoids building a where clause from an empty list, for which
		// scanWhereClauseFromScanIdentifierList would return null.
		if (scansList.isEmpty()) {
			return Collections.emptyList();
		}

		JPQLQuery query = new JPAQuery(entityManager);
		QEScan qeScan = QEScan.eScan;
		query = query.from(qeScan);
		query = query
				.where(scanWhereClauseFromScanIdentifierList(qeScan, scansList));
		// distinct keeps one row per scan even if identifiers repeat or several matches land on
		// the same scan.
		query = query.distinct();
		List<EScan> result = query.list(qeScan);
		logger.debug("getLatestIncompleteScans() returning #{} elements",
				result.size());
		return BeanConverter.convertList(result);
	}

	/**
	 * ORs together one exact (hostName, baseDir, scanTime) match per identifier. The first entry
	 * seeds the expression because there is nothing to OR onto yet. An empty list yields null,
	 * which the caller rules out.
	 */
	private BooleanExpression scanWhereClauseFromScanIdentifierList(
			QEScan qeScan, List<ScanIdentifier> scansList) {
		BooleanExpression be = null;
		for (int index = 0; index < scansList.size(); index++) {
			ScanIdentifier scanData = scansList.get(index);
			if (index == 0) {
				be = scanAndScanDataExpression(qeScan, scanData);
			} else {
				be = be.or(scanAndScanDataExpression(qeScan, scanData));
			}
		}
		return be;
	}

	private BooleanExpression scanAndScanDataExpression(QEScan qeScan,
			ScanIdentifier scanData) {
		return qeScan.hostName.eq(scanData.getHostName()).and(
				qeScan.baseDir.eq(scanData.getBaseDir()).and(
						qeScan.scanTime.eq(scanData.getScanTime())));
	}

	/**
	 * Finds the scan groups that have no current scan id and, for each one, the newest scan with
	 * the same base directory and host.
	 */
	private List<ScanIdentifier> scanOfGroupsWithoutCurrentScanId( EntityManager entityManager) {
		JPQLQuery query = new JPAQuery(entityManager);
		QEScan qeScan = QEScan.eScan;
		QEScanGroup qeScanGroup = QEScanGroup.eScanGroup;
		BooleanExpression scanAndScanGroupExpr = scanAndScanGroupJoinExpression(
				qeScan, qeScanGroup);
		// This is a theta-join over two roots; the where clause supplies the join condition.
		query = query.from(qeScan, qeScanGroup);
		query = query.where(scanAndScanGroupExpr.and(qeScanGroup.currentScanId
				.isNull()));
		// Grouped by baseDir and hostName only, so max(scanTime) is the latest scan of each group
		// lacking a current scan.
		query = query.groupBy(qeScan.baseDir, qeScan.hostName);
		List<ScanIdentifier> result = scanDataList(query.list(qeScan.baseDir,
				qeScan.hostName, qeScan.scanTime.max()));
		logger.debug("scanOfGroupsWithoutCurrentScanId() returning #{} elements",
				result.size());
		return result;
	}

	private List<ScanIdentifier> scanOfTimesGreaterThanCurrent(
			EntityManager entityManager) {
		QEScan qeScan = QEScan.eScan;
		QEScanGroup qeScanGroup = QEScanGroup.eScanGroup;
		BooleanExpression predicate = scanAndScanGroupJoinExpression(qeScan,
				qeScanGroup);
		// Navigating currentScan creates an implicit inner join, so groups with no current scan
		// drop out here; the other query covers them. Only scans newer than the current one
		// remain, and max picks the newest one per base directory and host. For example, a current
		// scan at 100 with later scans at 120 and 150 gives an identifier time of 150.
		predicate = predicate.and(qeScanGroup.currentScan.scanTime
				.lt(qeScan.scanTime));
		JPAQuery query = new JPAQuery(entityManager).from(qeScan, qeScanGroup)
				.where(predicate)
				.groupBy(qeScan.baseDir, qeScan.hostName);
		List<ScanIdentifier> result = scanDataList(query.list(qeScan.baseDir,
				qeScan.hostName, qeScan.scanTime.max()));
		logger.debug("scanOfTimesGreaterThanCurrent() returning #{} elements",
				result.size());
		return result;
	}

	private BooleanExpression scanAndScanGroupJoinExpression(QEScan qeScan,
			QEScanGroup qeScanGroup) {
		return qeScanGroup.baseDir.eq(qeScan.baseDir).and(
				qeScanGroup.hostName.eq(qeScan.hostName));
	}

	/**
	 * Lists.transform returns a lazy view, so each tuple is converted when it is accessed.
	 * Positions 0, 1 and 2 follow the select order: baseDir, hostName, max scanTime.
	 */
	private List<ScanIdentifier> scanDataList(List<Tuple> objList) {
		return Lists.transform(objList, new Function<Tuple, ScanIdentifier>() {

			@Override
			public ScanIdentifier apply(Tuple input) {
				return new ScanIdentifier(input.get(0, String.class), input
						.get(1, String.class), input.get(2, Long.class));
			}
		});
	}

	/**
	 * A value holder for one (baseDir, hostName, scanTime) triple, used to pick a single scan back
	 * out of the scan table.
	 */
	private static final class ScanIdentifier {
		private final String baseDir;
		private final String hostName;
		private final long scanTime;

		private ScanIdentifier(String baseDir, String hostName, long scanTime) {
			this.baseDir = baseDir;
			this.hostName = hostName;
			this.scanTime = scanTime;
		}

		public String getBaseDir() {
			return baseDir;
		}

		public String getHostName() {
			return hostName;
		}

		public long getScanTime() {
			return scanTime;
		}
	}

	@Override
	public Map<UUID, Integer> getScanCountByScanGroupId(boolean excludeCurrentScan) {
		QEScan qeScan = QEScan.eScan;
		QEScanGroup qeScanGroup = QEScanGroup.eScanGroup;
		BooleanExpression predicate = scanAndScanGroupJoinExpression(qeScan, qeScanGroup);
		// With exclusion on, the current scan of each group is left out of its count. For example,
		// a group with 4 matching scans, one of them current, counts 3.
		if(excludeCurrentScan) {
			// isNull() is ORed in because ne against a null currentScanId evaluates to unknown in
			// SQL and would drop every scan of that group.
			predicate = predicate.and(qeScanGroup.currentScanId.isNull().or(qeScan.id.ne(qeScanGroup.currentScanId)));
		}
		JPAQuery query = new JPAQuery(persistenceContext.getEntityManager())
				.from(qeScan, qeScanGroup)
				.where(predicate)
				.groupBy(qeScanGroup);
		// Grouping by scan group yields one row per group that has at least one remaining scan.
		// Groups with none are absent from the map rather than mapped to 0. The long count() is
		// narrowed to an int with intValue().
		return query.map(qeScanGroup.id, qeScan.count().intValue());
	}

	@Override
	public List<Scan> getScans(UUID scanGroupId, boolean excludeCurrentScan) {
		QEScan qeScan = QEScan.eScan;
		QEScanGroup qeScanGroup = QEScanGroup.eScanGroup;
		BooleanExpression predicate = scanAndScanGroupJoinExpression(qeScan, qeScanGroup);
		// Restricts the base directory and host join to the one requested group, so only that
		// group's scans are returned.
		predicate = predicate.and(qeScanGroup.id.eq(scanGroupId));
		if(excludeCurrentScan) {
			// This is the same null guard as in getScanCountByScanGroupId: without isNull(), a
			// group lacking a current scan would lose all of its scans.
			BooleanExpression groupQuery = qeScanGroup.currentScanId.isNull().or(qeScanGroup.currentScanId.ne(qeScan.id));
			predicate = predicate.and(groupQuery);
		}
		JPQLQuery query = new JPAQuery(persistenceContext.getEntityManager())
		.from(qeScan, qeScanGroup)
		.where(predicate);
		List<EScan> eScans = query.list(qeScan);
		return BeanConverter.convertList(eScans);
	}

}

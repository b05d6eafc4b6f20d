/*
 * Looks up the composite nodes of one or more scans by querying two repositories, one holding
 * composite elements (non-file nodes) and one holding composite leaves (file nodes), and merging
 * what they return. Lookups by scan id and node id use composite keys or repository finders, while
 * path and signature lookups build Querydsl predicates that combine a scan id set with one extra
 * condition. Single results come back as Guava Optional, and findByScanId passes the merged node
 * list to the converter to produce its single result.
 */
package com.garnorio.scan.siggen.impl;

import com.garnorio.kb.match.api.SignaturePair;
import com.telnovia.blackduck.common.api.SignatureType;
import com.garnorio.scan.siggen.api.ICompositeElement;
import com.garnorio.scan.siggen.api.ICompositeElementApi;
import com.garnorio.scan.siggen.api.ICompositeNode;
import com.garnorio.scan.siggen.api.ISimpleElement;
import com.garnorio.scan.siggen.entity.ECompositeElement;
import com.garnorio.scan.siggen.entity.ECompositeLeaf;
import com.garnorio.scan.siggen.entity.ECompositeNodePk;
import com.garnorio.scan.siggen.entity.QECompositeElement;
import com.garnorio.scan.siggen.entity.QECompositeLeaf;
import com.garnorio.scan.siggen.repository.ICompositeElementRepository;
import com.garnorio.scan.siggen.repository.ICompositeLeafRepository;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.mysema.query.types.expr.BooleanExpression;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;

/**
 * These class-level annotations apply to each public method, so the element query and the leaf
 * query made by one call share a single transaction.
 */
@Transactional
@Validated
public class CompositeElementApi implements ICompositeElementApi {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final ICompositeElementRepository compositeElementRepository;

	private final ICompositeLeafRepository compositeLeafRepository;

	private final CompositeElementEntityToBeanConverter converter;

	/**
	 * All three collaborators are injected once and kept in final fields, and the class holds no
	 * other state between calls.
	 */
	public CompositeElementApi(ICompositeElementRepository compositeElementRepository,
			CompositeElementEntityToBeanConverter converter, ICompositeLeafRepository compositeLeafRepository) {
		this.compositeElementRepository = compositeElementRepository;
		this.converter = converter;
		this.compositeLeafRepository = compositeLeafRepository;
	}

	@Override
	public Optional<ICompositeElement> findByScanId(UUID scanId, boolean withCompositeLeaf) {

		// The converter receives the element rows first, followed by any leaves; addAll below
		// needs this list to be modifiable.
		List<ICompositeNode> list = compositeElementRepository.findByScanId(scanId);
		logger.debug("findByScanId({}) identified {} CompositeElement.", scanId, list.size());
		// Leaves are added only when they carry a SHA-1, and only on request; the repository list
		// is mutated in place.
		if (withCompositeLeaf) {
			List<ICompositeNode> leafList = compositeLeafRepository.findByScanIdAndNonNullSha1Hash(scanId);
			logger.debug("findByScanId({}) identified {} CompositeLeafs with non-null sha1.", scanId, leafList.size());
			list.addAll(leafList);
		} else {
			logger.debug("findByScanId({}) - withCompositeLeaf==false.", scanId);
		}
		// The converter may return null, which becomes an absent Optional.
		return Optional.fromNullable(converter.convert(list));
	}

	@Override
	public List<ICompositeElement> findCompositeElementChildren(UUID scanId, Long nodeId) {
		// The repository list is returned as is rather than copied, unlike the path and signature
		// lookups.
		return compositeElementRepository.findChildren(scanId, nodeId);
	}

	@Override
	public List<ICompositeNode> findCompositeLeafChildren(UUID scanId, Long nodeId) {
		return compositeLeafRepository.findChildren(scanId, nodeId);
	}

	@Override
	public Optional<ISimpleElement> findByScanIdAndId(UUID scanId, long ceId) {
		// The key takes the node id first and the scan id second, the same order the builder uses
		// when it assigns keys.
		return Optional.fromNullable((ISimpleElement) compositeElementRepository.findOne(new ECompositeNodePk(ceId,
				scanId)));
	}

	@Override
	public Optional<ICompositeElement> findRootCompositeElement(UUID scanId) {
		QECompositeElement qeCompositeElement = QECompositeElement.eCompositeElement;
		// Restricting to one scan matters, because every scan has its own root at distance 0.
		BooleanExpression scanIdPredicate = qeCompositeElement.pk.scanId.eq(scanId);
		// The root is the element at distance 0 within the scan; findOne expects at most one such
		// element.
		BooleanExpression distanceFromRoot0Predicate = qeCompositeElement.distanceFromRoot.eq(0);
		BooleanExpression predicate = scanIdPredicate.and(distanceFromRoot0Predicate);
		ICompositeElement compositeElement = compositeElementRepository.findOne(predicate);
		return Optional.fromNullable(compositeElement);
	}

	@Override
	public Optional<ICompositeNode> findLeafByScanIdAndId(UUID scanId, long leafId) {
		// Leaves use the same key layout as elements, so one id can be looked up in either
		// repository.
		return Optional.fromNullable((ICompositeNode) compositeLeafRepository.findOne(new ECompositeNodePk(leafId,
				scanId)));
	}

	@Override
	public List<ICompositeNode> findPathBasedComposites(final Collection<UUID> scanIds,
			final String path, final String archiveContext) {

		// An empty or null scan id set skips the query entirely and returns an empty list.
		if (CollectionUtils.isNotEmpty(scanIds)) {
			QECompositeLeaf qeCompositeLeaf = QECompositeLeaf.eCompositeLeaf;
			// The check above guarantees that this IN list holds at least one scan id.
			BooleanExpression scanIdsPredicate = qeCompositeLeaf.pk.scanId.in(scanIds);
			// The path must match exactly, with no prefix or pattern matching.
			BooleanExpression pathPredicate = qeCompositeLeaf.path.eq(path);
			BooleanExpression archiveContextPredicate = null;
			// A blank archive context means the leaf sits outside any archive, which is stored as
			// either null or empty, so both are matched.
			if (StringUtils.isNotBlank(archiveContext)) {
				// Only a non-blank context is matched literally; a context of "  " is blank, so it
				// takes the else branch and matches null or empty rows, not rows stored with
				// spaces.
				archiveContextPredicate = qeCompositeLeaf.archiveContext.eq(archiveContext);
			} else {
				BooleanExpression nullArchiveContextPredicate = qeCompositeLeaf.archiveContext.isNull();
				BooleanExpression emptyArchiveContextPredicate = qeCompositeLeaf.archiveContext.isEmpty();
				archiveContextPredicate = nullArchiveContextPredicate.or(emptyArchiveContextPredicate);
			}
			// All three conditions must hold, so a leaf needs one of the scan ids, the exact path
			// and a matching context.
			BooleanExpression predicate = scanIdsPredicate.and(pathPredicate).and(archiveContextPredicate);
			Iterable<ECompositeLeaf> eCompositeLeafs = compositeLeafRepository.findAll(predicate);
			// The copy detaches the result from the repository iterable and makes it read-only.
			return ImmutableList.copyOf((Iterable<? extends ICompositeNode>) eCompositeLeafs);
		}
		return ImmutableList.of();
	}

	@Override
	public List<ICompositeNode> findSignatureBasedComposites(final Collection<UUID> scanIds,
			final SignaturePair signaturePair) {

		// Elements come before leaves in the combined result.
		Iterable<ECompositeElement> eCompositeElements = findSignatureBasedCompositeElements(scanIds, signaturePair);
		// Each helper falls back to an empty list on its own, so DEEP_NO_SIZE returns only
		// elements because the leaf helper has no column for that kind.
		Iterable<ECompositeLeaf> eCompositeLeafs = findSignatureBasedCompositeLeafs(scanIds, signaturePair);

		// The builder produces a read-only list in insertion order.
		ImmutableList.Builder<ICompositeNode> builder = ImmutableList.builder();
		builder.addAll((Iterable<? extends ICompositeNode>) eCompositeElements);
		builder.addAll((Iterable<? extends ICompositeNode>) eCompositeLeafs);
		return builder.build();
	}

	private Iterable<ECompositeElement> findSignatureBasedCompositeElements(final Collection<UUID> scanIds,
			final SignaturePair signaturePair) {

		// A null signature type makes the switch below throw NullPointerException instead of
		// reaching the default branch; this happens only when scanIds is non-empty.
		if (CollectionUtils.isNotEmpty(scanIds)) {
			final QECompositeElement qeCompositeElement = QECompositeElement.eCompositeElement;
			final BooleanExpression scanIdsPredicate = qeCompositeElement.pk.scanId.in(scanIds);
			BooleanExpression signaturePredicate = null;
			final SignatureType signatureType = signaturePair.getSignatureType();
			final String signatureValue = signaturePair.getSignatureValue();
			// Elements support every signature kind listed; anything else is logged and yields no
			// rows.
			switch (signatureType) {
			case MATCH_SHA1:
				signaturePredicate = qeCompositeElement.sha1.eq(signatureValue);
				break;
			case MATCH_CLEAN_SHA1:
				signaturePredicate = qeCompositeElement.cleanSha1.eq(signatureValue);
				break;
			case DEEP_WITH_SIZE:
				signaturePredicate = qeCompositeElement.deepWithSize.eq(signatureValue);
				break;
			case DEEP_NO_SIZE:
				signaturePredicate = qeCompositeElement.deepNoSize.eq(signatureValue);
				break;
			case STRUCTURE_ONLY:
				signaturePredicate = qeCompositeElement.structureOnly.eq(signatureValue);
				break;
			case SHALLOW_WITH_SIZE:
				signaturePredicate = qeCompositeElement.shallowWithSize.eq(signatureValue);
				break;
			case SHALLOW_NO_SIZE:
				signaturePredicate = qeCompositeElement.shallowNoSize.eq(signatureValue);
				break;
			default:
				logger.warn(
						"Unable to find signature based composite elements because the signature pair is invalid or unsupported: {}",
						signaturePair);
				break;
			}

			// The predicate stays null only when the default branch ran, so an unsupported kind
			// never queries all rows of the scans.
			if (signaturePredicate != null) {
				BooleanExpression predicate = scanIdsPredicate.and(signaturePredicate);
				return compositeElementRepository.findAll(predicate);
			}
		}
		// This is the shared result for an empty or null scan id set and for an unsupported
		// signature kind.
		return ImmutableList.of();
	}

	private Iterable<ECompositeLeaf> findSignatureBasedCompositeLeafs(final Collection<UUID> scanIds,
			final SignaturePair signaturePair) {
		// The guard and fallback here match the element helper, so both halves of
		// findSignatureBasedComposites behave the same on empty input.
		if (CollectionUtils.isNotEmpty(scanIds)) {
			final QECompositeLeaf qeCompositeLeaf = QECompositeLeaf.eCompositeLeaf;
			final BooleanExpression scanIdsPredicate = qeCompositeLeaf.pk.scanId.in(scanIds);
			BooleanExpression signaturePredicate = null;
			final SignatureType signatureType = signaturePair.getSignatureType();
			final String signatureValue = signaturePair.getSignatureValue();
			// Leaves only carry file hashes, so structural signature kinds return nothing here
			// rather than failing.
			switch (signatureType) {
			// Only these two kinds map to leaf columns; every other kind goes to the default
			// branch and its warning.
			case MATCH_SHA1:
				signaturePredicate = qeCompositeLeaf.sha1.eq(signatureValue);
				break;
			case MATCH_CLEAN_SHA1:
				signaturePredicate = qeCompositeLeaf.cleanSha1.eq(signatureValue);
				break;
			default:
				logger.warn(
						"Unable to find signature based composite leafs because the signature pair is invalid or unsupported: {}",
						signaturePair);
				break;
			}
			if (signaturePredicate != null) {
				BooleanExpression predicate = scanIdsPredicate.and(signaturePredicate);
				return compositeLeafRepository.findAll(predicate);
			}
		}
		return ImmutableList.of();
	}

	@Override
	public Map<Long, ICompositeNode> findByScanIdAndNodeIds(UUID scanId, Collection<Long> nodeIds) {
		// Keys are node ids, and ids with no row in either repository are simply absent, so with
		// nodeIds {5, 7} where only element 5 exists, the map holds just 5.
		Map<Long, ICompositeNode> map = Maps.newHashMap();
		// Elements and leaves share the same id space per scan; a leaf with the same id as an
		// element replaces it in the map.
		for (ECompositeElement eCompositeElement : compositeElementRepository.findAll(QECompositeElement.eCompositeElement.pk.scanId
				.eq(scanId).and(QECompositeElement.eCompositeElement.pk.id.in(nodeIds)))) {
			// Elements are inserted first so that the leaf loop below runs last over the same
			// keys.
			map.put(eCompositeElement.getId(), eCompositeElement);
		}
		for (ECompositeLeaf eCompositeLeaf : compositeLeafRepository.findAll(QECompositeLeaf.eCompositeLeaf.pk.scanId
				.eq(scanId).and(QECompositeLeaf.eCompositeLeaf.pk.id.in(nodeIds)))) {
			map.put(eCompositeLeaf.getId(), eCompositeLeaf);
		}
		// The map is a plain mutable HashMap with no key order.
		return map;
	}

}

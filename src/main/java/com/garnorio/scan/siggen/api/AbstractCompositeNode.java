/*
 * Base class for immutable snapshots of scan-tree nodes. The constructor copies every property of
 * another ICompositeNode into final fields, and the getters return those copies.
 * CompositeElementBean and CompositeLeafBean build on it. getId is derived from the copied key,
 * and getPrioritySignaturePair chooses which hash to use as the signature.
 */
package com.garnorio.scan.siggen.api;

import com.garnorio.kb.match.api.SignaturePair;
import com.telnovia.blackduck.common.api.SignatureType;
import com.garnorio.scan.scanner.api.NodeType;
import com.google.common.base.Optional;

public abstract class AbstractCompositeNode implements ICompositeNode {
	private final NodeType type;

	private final ICompositeNodePk pk;

	private final Long parentId;

	private final String name;

	private final String path;

	private final String archiveContext;

	private final long size;

	private final String md5;

	private final String sha1;

	private final String cleanSha1;

	/**
	 * Boxed copy of the source's int count, so it is never null and unboxing in the getter cannot
	 * fail.
	 */
	private final Integer deepDirectoryCount;

	private final Integer deepFileCount;

	/**
	 * Reads every value from element once, at construction, so later changes to element are not
	 * seen. A null element throws NullPointerException on the first getter call.
	 */
	public AbstractCompositeNode(ICompositeNode element) {
		super();

		type = element.getType();
		pk = element.getPk();
		name = element.getName();
		path = element.getPath();
		archiveContext = element.getArchiveContext();
		size = element.getSize();
		md5 = element.getMd5();
		sha1 = element.getSha1();
		parentId = element.getParentId();

		cleanSha1 = element.getCleanSha1();

		deepDirectoryCount = element.getDeepDirectoryCount();

		deepFileCount = element.getDeepFileCount();
	}

	@Override
	public NodeType getType() {
		return type;
	}

	@Override
	public Long getParentId() {
		return parentId;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public String getMd5() {
		return md5;
	}

	@Override
	public String getSha1() {
		return sha1;
	}

	@Override
	public String getCleanSha1() {
		return cleanSha1;
	}

	@Override
	public ICompositeNodePk getPk() {
		return pk;
	}

	@Override
	public Long getId() {
		// A node without a key reports a null id instead of throwing.
		return pk != null ? pk.getId() : null;
	}

	@Override
	public String getArchiveContext() {
		return archiveContext;
	}

	@Override
	public Optional<SignaturePair> getPrioritySignaturePair() {
		// SHA-1 takes priority; fall back to the clean SHA-1
		SignaturePair signaturePair = SignaturePair.valueOf(SignatureType.MATCH_SHA1, sha1);
		// A null pair from valueOf is what sends control on to the clean SHA-1.
		if (signaturePair != null) {
			return Optional.of(signaturePair);
		}

		signaturePair = SignaturePair.valueOf(SignatureType.MATCH_CLEAN_SHA1, cleanSha1);
		// fromNullable turns a null here into absent, so the result is absent only when neither
		// hash yielded a pair.
		return Optional.fromNullable(signaturePair);
	}

	@Override
	public int getDeepDirectoryCount() {
		return deepDirectoryCount;
	}

	@Override
	public int getDeepFileCount() {
		return deepFileCount;
	}
}

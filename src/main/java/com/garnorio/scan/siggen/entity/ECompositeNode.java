/*
 * Mapped superclass holding the columns that every node of a composite scan tree shares: a
 * composite key of node id and scan id, the parent link, path and name, size, node type, MD5,
 * SHA-1 and clean SHA-1 hashes, and an archive context. The parent association is read-only, and
 * the separate parentId field is what writes parent_id, so setParent sets both together. Nodes
 * sort by case-insensitive name and then by size. They also offer one preferred signature pair for
 * matching.
 */
package com.garnorio.scan.siggen.entity;

import com.garnorio.core.jpa.impl.PersistenceUnitManagedClass;
import com.garnorio.kb.match.api.SignaturePair;
import com.telnovia.blackduck.common.api.SignatureType;
import com.garnorio.scan.scanner.api.NodeType;
import com.garnorio.scan.siggen.api.ICompositeNode;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

@PersistenceUnitManagedClass(persistenceUnitName = "BDSHub")
@MappedSuperclass
public abstract class ECompositeNode implements Comparable<ECompositeNode>, ICompositeNode {

	@EmbeddedId
	private ECompositeNodePk pk;

	/**
	 * Both join columns are insertable=false and updatable=false because parent_id is written
	 * through parentId and scan_id through the embedded key. The parent is therefore looked up
	 * with the child's own scan id, so a node can only point to a parent in the same scan.
	 */
	@ManyToOne
	@JoinColumns({ @JoinColumn(name = "parent_id", insertable = false, updatable = false),
			@JoinColumn(name = "scan_id", insertable = false, updatable = false) })
	private ECompositeElement parent;
	@Column(name = "parent_id")
	private Long parentId;

	private String path;
	private String name;
	private long size;
	private NodeType type;
	private String md5;
	private String sha1;
	@Column(name = "clean_sha1")
	private String cleanSha1;

	@Column(name = "archive_context")
	private String archiveContext;

	public ECompositeNode() {
	}

	public ECompositeNode(String pPath, String pName) {
		this.name = pName;
		this.path = pPath;
	}

	@Override
	public ECompositeNodePk getPk() {
		return pk;
	}

	public void setPk(ECompositeNodePk pk) {
		this.pk = pk;
	}

	@Override
	public Long getId() {
		// Returns null while no key has been assigned, instead of throwing.
		return pk != null ? pk.getId() : null;
	}

	public ECompositeElement getParent() {
		return parent;
	}

	@Override
	public Long getParentId() {
		return parentId;
	}

	/**
	 * The parent must already have a key: a parent whose getPk() is null causes a
	 * NullPointerException here. Passing null clears both the association and parentId.
	 */
	public void setParent(ECompositeElement parent) {
		this.parent = parent;

		if (parent != null) {
			parentId = parent.getPk().getId();
		} else {
			parentId = null;
		}
	}

	@Override
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public NodeType getType() {
		return type;
	}

	public void setType(NodeType type) {
		this.type = type;
	}

	@Override
	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	@Override
	public String getSha1() {
		return sha1;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}

	@Override
	public String getCleanSha1() {
		return cleanSha1;
	}

	public void setCleanSha1(String cleanSha1) {
		this.cleanSha1 = cleanSha1;
	}

	@Override
	public String getArchiveContext() {
		return archiveContext;
	}

	public void setArchiveContext(String archiveContext) {
		this.archiveContext = archiveContext;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return toString(Objects.toStringHelper(this).omitNullValues());
	}

	public String toString(Objects.ToStringHelper toStringHelper) {
		// The key is reported under the label "id". The helper is passed in so that subclasses can
		// reuse these shared fields in their own toString.
		toStringHelper.add("id", getPk()).add("type", getType()).add("parentId", getParentId())
				.add("name", getName()).add("archiveContext", getArchiveContext()).add("size", getSize())
				.add("md5", getMd5()).add("sha1", getSha1()).add("cleanSha1", getCleanSha1());
		return toStringHelper.toString();
	}

	@Override
	public int compareTo(ECompositeNode o) {
		// Both names must be non-null. For example, "Foo" of size 10 against "foo" of size 20
		// gives bigComp 0, so the result is Long.compare(10, 20), which is negative.
		int bigComp = getName().compareToIgnoreCase(o.getName());
		if (bigComp == 0) {
			return Long.compare(size, o.getSize());
		} else {
			return bigComp;
		}
	}

	/**
	 * Prefers the SHA-1 signature and falls back to the clean SHA-1 signature.
	 */
	@Override
	public Optional<SignaturePair> getPrioritySignaturePair() {
		// A null result from SignaturePair.valueOf is treated as "no SHA-1 pair", and the code
		// falls back to the clean SHA-1 pair. If that is also null, the result is
		// Optional.absent().
		SignaturePair prioritySignaturePair = SignaturePair.valueOf(SignatureType.MATCH_SHA1, sha1);
		if (prioritySignaturePair != null) {
			return Optional.of(prioritySignaturePair);
		}
		prioritySignaturePair = SignaturePair.valueOf(SignatureType.MATCH_CLEAN_SHA1, cleanSha1);
		return Optional.fromNullable(prioritySignaturePair);
	}

}

/*
 * Querydsl path type for ECompositeElement, with one typed path per property, used to build where
 * clauses and projections against that entity. Properties inherited from the node superclass (pk,
 * parent, name, path, size, type, hashes, archive context) are not created anew. They are copied
 * from an inner QECompositeNode built on the same metadata, so both objects refer to the same
 * paths. PathInits decide whether the reference paths archiveParent and scan are created or left
 * null. A root variable uses INITS, and a nested path uses PathInits.DEFAULT.
 */
package com.garnorio.scan.siggen.entity;

import com.garnorio.scan.scanner.api.NodeType;
import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.ListPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

/**
 * QECompositeElement is a Querydsl query type for ECompositeElement
 */
public class QECompositeElement extends EntityPathBase<ECompositeElement> {

	private static final long serialVersionUID = 1203927817L;

	private static final PathInits INITS = PathInits.DIRECT2;

	/**
	 * Shared root instance, bound to the query variable name "eCompositeElement".
	 */
	public static final QECompositeElement eCompositeElement = new QECompositeElement("eCompositeElement");

	public final QECompositeNode _super;

	public final StringPath archiveContext;

	public final QECompositeElement archiveParent;

	public final NumberPath<Long> archiveParentId = createNumber("archiveParentId", Long.class);

	public final StringPath cleanSha1;

	public final StringPath component = createString("component");

	/**
	 * Collection paths to child elements and leaf children. Their element paths are created with
	 * PathInits.DIRECT2.
	 */
	public final ListPath<ECompositeElement, QECompositeElement> compositeChildren = this.<ECompositeElement, QECompositeElement> createList(
			"compositeChildren", ECompositeElement.class, QECompositeElement.class, PathInits.DIRECT2);

	public final NumberPath<Integer> deepDirectoryCount = createNumber("deepDirectoryCount", Integer.class);

	public final NumberPath<Integer> deepFileCount = createNumber("deepFileCount", Integer.class);

	public final StringPath deepNoSize = createString("deepNoSize");

	public final StringPath deepWithSize = createString("deepWithSize");

	public final NumberPath<Integer> distanceFromInnerRoot = createNumber("distanceFromInnerRoot", Integer.class);

	public final NumberPath<Integer> distanceFromRoot = createNumber("distanceFromRoot", Integer.class);

	public final ListPath<ECompositeLeaf, QECompositeLeaf> leafChildren = this.<ECompositeLeaf, QECompositeLeaf> createList(
			"leafChildren", ECompositeLeaf.class, QECompositeLeaf.class, PathInits.DIRECT2);

	public final StringPath md5;

	public final StringPath module = createString("module");

	public final StringPath name;

	public final QECompositeElement parent;

	public final NumberPath<Long> parentId;

	public final StringPath path;

	public final QECompositeNodePk pk;

	public final QEScan scan;

	public final StringPath sha1;

	public final NumberPath<Integer> shallowDirectoryCount = createNumber("shallowDirectoryCount", Integer.class);

	public final NumberPath<Integer> shallowFileCount = createNumber("shallowFileCount", Integer.class);

	public final NumberPath<Integer> shallowNonDirectoryFileCount = createNumber("shallowNonDirectoryFileCount",
			Integer.class);

	public final StringPath shallowNoSize = createString("shallowNoSize");

	public final StringPath shallowNoSizeClear = createString("shallowNoSizeClear");

	public final StringPath shallowWithSize = createString("shallowWithSize");

	public final StringPath shallowWithSizeClear = createString("shallowWithSizeClear");

	public final NumberPath<Long> size;

	public final StringPath structureOnly = createString("structureOnly");

	public final EnumPath<NodeType> type;

	public final StringPath version = createString("version");

	public final BooleanPath virtualRoot = createBoolean("virtualRoot");

	public QECompositeElement(String variable) {
		this(ECompositeElement.class, PathMetadataFactory.forVariable(variable), INITS);
	}

	public QECompositeElement(Path<? extends ECompositeElement> path) {
		// A path that is itself a query root receives INITS; a path reached through another
		// property receives DEFAULT instead.
		this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
	}

	public QECompositeElement(PathMetadata<?> metadata) {
		this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
	}

	public QECompositeElement(PathMetadata<?> metadata, PathInits inits) {
		this(ECompositeElement.class, metadata, inits);
	}

	public QECompositeElement(Class<? extends ECompositeElement> type, PathMetadata<?> metadata, PathInits inits) {
		super(type, metadata, inits);
		// Built with the same type, metadata and inits as this object, so its paths resolve
		// against the same query variable. The assignments below then reuse those path objects
		// rather than duplicating them.
		this._super = new QECompositeNode(type, metadata, inits);
		this.archiveContext = _super.archiveContext;
		// Created only when the inits mark archiveParent as initialized, otherwise the field is
		// null. A query that joins through archiveParent must therefore start from an instance
		// whose inits include it.
		this.archiveParent = inits.isInitialized("archiveParent") ? new QECompositeElement(
				forProperty("archiveParent"), inits.get("archiveParent")) : null;
		this.cleanSha1 = _super.cleanSha1;
		this.md5 = _super.md5;
		this.name = _super.name;
		this.parent = _super.parent;
		this.parentId = _super.parentId;
		this.path = _super.path;
		this.pk = _super.pk;
		// Follows the same rule as archiveParent: the path exists only when the inits mark scan as
		// initialized, otherwise the field is null.
		this.scan = inits.isInitialized("scan") ? new QEScan(forProperty("scan")) : null;
		this.sha1 = _super.sha1;
		this.size = _super.size;
		this.type = _super.type;
	}

}

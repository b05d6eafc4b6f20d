package com.garnorio.scan.siggen.entity;

import com.garnorio.scan.scanner.api.NodeType;
import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

/**
 * Query type for ECompositeNode. parent and pk are the only nested paths and are built only when
 * the inits ask for them.
 */
public class QECompositeNode extends EntityPathBase<ECompositeNode> {

    private static final long serialVersionUID = 377459989L;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QECompositeNode eCompositeNode = new QECompositeNode("eCompositeNode");

    public final StringPath archiveContext = createString("archiveContext");

    public final StringPath cleanSha1 = createString("cleanSha1");

    public final StringPath md5 = createString("md5");

    public final StringPath name = createString("name");

    public final QECompositeElement parent;

    public final NumberPath<Long> parentId = createNumber("parentId", Long.class);

    public final StringPath path = createString("path");

    public final QECompositeNodePk pk;

    public final StringPath sha1 = createString("sha1");

    public final NumberPath<Long> size = createNumber("size", Long.class);

    public final EnumPath<NodeType> type = createEnum("type", NodeType.class);

    /**
     * Create a new QECompositeNode with a variable
     *
     * @param variable
     */
    public QECompositeNode(String variable) {
        this(ECompositeNode.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    /**
     * Create a new QECompositeNode from an existing path
     *
     * @param path
     */
    public QECompositeNode(Path<? extends ECompositeNode> path) {
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    /**
     * Create a new QECompositeNode with the given metadata
     *
     * @param metadata
     */
    public QECompositeNode(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    /**
     * Create a new QECompositeNode with the given metadata and inits
     *
     * @param metadata
     */
    public QECompositeNode(PathMetadata<?> metadata, PathInits inits) {
        this(ECompositeNode.class, metadata, inits);
    }

    /**
     * Create a new QECompositeNode of the given type with metadata and inits
     *
     * @param type
     */
    public QECompositeNode(Class<? extends ECompositeNode> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // parent receives the nested inits for "parent", so initialization depth shrinks per level
        // and the parent/child chain cannot recurse without end. When it is not initialized, the
        // field stays null and dereferencing it throws.
        this.parent = inits.isInitialized("parent") ? new QECompositeElement(forProperty("parent"), inits.get("parent"))
                : null;
        // pk is a BeanPath with no nested paths, so it takes no inits.
        this.pk = inits.isInitialized("pk") ? new QECompositeNodePk(forProperty("pk")) : null;
    }

}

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
 * Query type for ECompositeLeaf. It reuses the QECompositeNode paths through _super, so a leaf
 * query and a node query over the same variable address the same properties.
 */
public class QECompositeLeaf extends EntityPathBase<ECompositeLeaf> {
	    private static final long serialVersionUID = 377390705L;

	    private static final PathInits INITS = PathInits.DIRECT2;

	    public static final QECompositeLeaf eCompositeLeaf = new QECompositeLeaf("eCompositeLeaf");

	    /**
	     * Built with this path's own type, metadata and inits, so its paths resolve against this
	     * variable, not a separate one.
	     */
	    public final QECompositeNode _super;

	    // inherited
	    public final StringPath archiveContext;

	    // inherited
	    public final StringPath cleanSha1;

	    /**
	     * Declared here and not copied from _super, so these counts exist only on the leaf query
	     * type.
	     */
	    public final NumberPath<Integer> deepDirectoryCount = createNumber("deepDirectoryCount", Integer.class);

	    public final NumberPath<Integer> deepFileCount = createNumber("deepFileCount", Integer.class);

	    // inherited
	    public final StringPath md5;

	    // inherited
	    public final StringPath name;

	    // inherited
	    public final QECompositeElement parent;

	    // inherited
	    public final NumberPath<Long> parentId;

	    // inherited
	    public final StringPath path;

	    // inherited
	    public final QECompositeNodePk pk;

	    // inherited
	    public final StringPath sha1;

	    // inherited
	    public final NumberPath<Long> size;

	    // inherited
	    public final EnumPath<NodeType> type;

	    /**
	     * Create a new QECompositeLeaf with a variable
	     *
	     * @param variable
	     */
	    public QECompositeLeaf(String variable) {
	        this(ECompositeLeaf.class, PathMetadataFactory.forVariable(variable), INITS);
	    }

	    /**
	     * Create a new QECompositeLeaf from an existing path
	     *
	     * @param path
	     */
	    public QECompositeLeaf(Path<? extends ECompositeLeaf> path) {
	        // A root path gets DIRECT2 so parent and pk are built two levels deep; a nested path
	        // gets DEFAULT, which stops the recursive construction of nested paths.
	        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
	    }

	    /**
	     * Create a new QECompositeLeaf with the given metadata
	     *
	     * @param metadata
	     */
	    public QECompositeLeaf(PathMetadata<?> metadata) {
	        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
	    }

	    /**
	     * Create a new QECompositeLeaf with the given metadata and inits
	     *
	     * @param metadata
	     */
	    public QECompositeLeaf(PathMetadata<?> metadata, PathInits inits) {
	        this(ECompositeLeaf.class, metadata, inits);
	    }

	    /**
	     * Create a new QECompositeLeaf of the given type with metadata and inits
	     *
	     * @param type
	     */
	    public QECompositeLeaf(Class<? extends ECompositeLeaf> type, PathMetadata<?> metadata, PathInits inits) {
	        super(type, metadata, inits);
	        // Must follow super so forProperty in QECompositeNode sees the same metadata; the
	        // copies below depend on _super existing first.
	        this._super = new QECompositeNode(type, metadata, inits);
	        this.archiveContext = _super.archiveContext;
	        this.cleanSha1 = _super.cleanSha1;
	        this.md5 = _super.md5;
	        this.name = _super.name;
	        // Null when inits did not initialize "parent", exactly as in _super.
	        this.parent = _super.parent;
	        this.parentId = _super.parentId;
	        this.path = _super.path;
	        this.pk = _super.pk;
	        this.sha1 = _super.sha1;
	        this.size = _super.size;
	        this.type = _super.type;
	    }

	}

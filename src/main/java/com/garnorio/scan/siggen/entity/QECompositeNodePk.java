package com.garnorio.scan.siggen.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BeanPath;
import com.mysema.query.types.path.ComparablePath;
import com.mysema.query.types.path.NumberPath;

import java.util.UUID;

/**
 * Query type for the embedded key ECompositeNodePk. It extends BeanPath, not EntityPathBase, so it
 * is addressed only as a property of a node path such as pk.
 */
public class QECompositeNodePk extends BeanPath<ECompositeNodePk> {

    private static final long serialVersionUID = 1961799152L;

    public static final QECompositeNodePk eCompositeNodePk = new QECompositeNodePk("eCompositeNodePk");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    /**
     * The key is the pair of id and scanId; a query that filters on id alone can match nodes from
     * several scans.
     */
    public final ComparablePath<java.util.UUID> scanId = createComparable("scanId", java.util.UUID.class);

    /**
     * Create a new QECompositeNodePk with a variable
     *
     * @param variable
     */
    public QECompositeNodePk(String variable) {
        // There are no nested paths, so no inits are needed in any constructor.
        super(ECompositeNodePk.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Create a new QECompositeNodePk from an existing path
     *
     * @param path
     */
    public QECompositeNodePk(Path<? extends ECompositeNodePk> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Create a new QECompositeNodePk with the given metadata
     *
     * @param metadata
     */
    public QECompositeNodePk(PathMetadata<?> metadata) {
        super(ECompositeNodePk.class, metadata);
    }

}

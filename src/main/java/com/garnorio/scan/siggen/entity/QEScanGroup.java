package com.garnorio.scan.siggen.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.ComparablePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

import java.util.UUID;

/**
 * Query type for EScanGroup. currentScan is a nested EScan path built only when the inits ask for
 * it, while currentScanId is the plain column.
 */
public class QEScanGroup extends EntityPathBase<EScanGroup> {

    private static final long serialVersionUID = -1947715602L;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QEScanGroup eScanGroup = new QEScanGroup("eScanGroup");

    public final com.garnorio.core.jpa.entity.QEEntity _super = new com.garnorio.core.jpa.entity.QEEntity(
            this);

    public final StringPath baseDir = createString("baseDir");

    public final ComparablePath<java.util.UUID> codeLocationId = createComparable("codeLocationId",
            java.util.UUID.class);

    public final QEScan currentScan;

    public final ComparablePath<java.util.UUID> currentScanId = createComparable("currentScanId", java.util.UUID.class);

    public final StringPath hostName = createString("hostName");

    // inherited
    public final ComparablePath<UUID> id;

    /**
     * Create a new QEScanGroup with a variable
     *
     * @param variable
     */
    public QEScanGroup(String variable) {
        this(EScanGroup.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    /**
     * Create a new QEScanGroup from an existing path
     *
     * @param path
     */
    public QEScanGroup(Path<? extends EScanGroup> path) {
        // Root paths get DIRECT2 so currentScan is built; nested ones use DEFAULT, which stops the
        // EScan/EScanGroup cycle from recursing.
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    /**
     * Create a new QEScanGroup with the given metadata
     *
     * @param metadata
     */
    public QEScanGroup(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    /**
     * Create a new QEScanGroup with the given metadata and inits
     *
     * @param metadata
     */
    public QEScanGroup(PathMetadata<?> metadata, PathInits inits) {
        this(EScanGroup.class, metadata, inits);
    }

    /**
     * Create a new QEScanGroup of the given type with metadata and inits
     *
     * @param type
     */
    public QEScanGroup(Class<? extends EScanGroup> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        this.id = _super.id;
        // Null when "currentScan" is not initialized, for example on a nested path under DEFAULT.
        // Use currentScanId there instead.
        this.currentScan = inits.isInitialized("currentScan") ? new QEScan(forProperty("currentScan")) : null;
    }

}

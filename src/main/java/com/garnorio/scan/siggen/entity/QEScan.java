/*
 * Describes the EScan entity as a typed query path, so queries reach its columns through fields
 * such as baseDir, status or scanTime instead of string names. The id path comes from the QEEntity
 * view kept in _super. All three constructors build the same fields and differ only in the root
 * variable or parent path they start from.
 */
package com.garnorio.scan.siggen.entity;

import com.garnorio.scan.siggen.api.Status;
import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.ComparablePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.EnumPath;
import com.mysema.query.types.path.ListPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

import java.util.UUID;

public class QEScan extends EntityPathBase<EScan> {

    private static final long serialVersionUID = -1118645999L;

    /**
     * Shared root path with the variable "eScan", for queries that need just one EScan alias.
     */
    public static final QEScan eScan = new QEScan("eScan");

    /**
     * Field initializers run after the superclass constructor but before each constructor body, so
     * _super already exists when the constructors copy its id path.
     */
    public final com.garnorio.core.jpa.entity.QEEntity _super = new com.garnorio.core.jpa.entity.QEEntity(
            this);

    public final StringPath baseDir = createString("baseDir");

    public final ComparablePath<UUID> createdByUserId = createComparable("createdByUserId", UUID.class);

    /**
     * The list's element paths are QEScanGroup instances, which is how a query can reach a scan
     * group's own fields through this list.
     */
    public final ListPath<EScanGroup, QEScanGroup> currentScanGroupList = this.<EScanGroup, QEScanGroup> createList(
            "currentScanGroupList", EScanGroup.class, QEScanGroup.class, PathInits.DIRECT2);

    public final StringPath hostName = createString("hostName");

    // inherited
    public final ComparablePath<UUID> id;

    public final StringPath scannerVersion = createString("scannerVersion");

    public final StringPath scanSourceId = createString("scanSourceId");

    public final StringPath scanSourceType = createString("scanSourceType");

    public final NumberPath<Long> scanTime = createNumber("scanTime", Long.class);

    public final StringPath signatureVersion = createString("signatureVersion");

    public final EnumPath<Status> status = createEnum("status", Status.class);

    public final StringPath statusMessage = createString("statusMessage");

    public final NumberPath<Long> timeLastModified = createNumber("timeLastModified", Long.class);

    public final NumberPath<Long> timeToPersistMs = createNumber("timeToPersistMs", Long.class);

    public final NumberPath<Long> timeToScanMs = createNumber("timeToScanMs", Long.class);

    /**
     * Create a new QEScan with a variable
     *
     * @param variable
     */
    public QEScan(String variable) {
        super(EScan.class, PathMetadataFactory.forVariable(variable));
        // The final id field must be set in every constructor; all three take it from _super, so
        // id and _super.id are the same path object.
        this.id = _super.id;
    }

    /**
     * Create a new QEScan from an existing path
     *
     * @param path
     */
    public QEScan(Path<? extends EScan> path) {
        super(path.getType(), path.getMetadata());
        this.id = _super.id;
    }

    /**
     * Create a new QEScan with the given metadata
     *
     * @param metadata
     */
    public QEScan(PathMetadata<?> metadata) {
        super(EScan.class, metadata);
        this.id = _super.id;
    }

}

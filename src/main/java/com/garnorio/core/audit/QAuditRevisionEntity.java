/*
 * Querydsl metamodel for AuditRevisionEntity in which each public field is a typed path used to
 * build queries against revision records. The inherited id and timestamp come through a
 * QDefaultRevisionEntity built on this path, while username and relatedEntities are declared here.
 * The static auditRevisionEntity instance serves as the default query variable.
 */
package com.garnorio.core.audit;

import com.garnorio.core.entitykey.api.EntityKey;
import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.CollectionPath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.SimplePath;
import com.mysema.query.types.path.StringPath;

import org.hibernate.envers.QDefaultRevisionEntity;

/**
 * QAuditRevisionEntity is a Querydsl query type for AuditRevisionEntity
 */
@SuppressWarnings("all")
public class QAuditRevisionEntity extends EntityPathBase<AuditRevisionEntity> {

    private static final long serialVersionUID = 250658259L;

    public static final QAuditRevisionEntity auditRevisionEntity = new QAuditRevisionEntity("auditRevisionEntity");

    /**
     * Built on this, so its paths are rooted at this entity, and the id and timestamp fields below
     * simply alias them.
     */
    public final QDefaultRevisionEntity _super = new QDefaultRevisionEntity(this);

    //inherited
    public final NumberPath<Integer> id = _super.id;

    /**
     * EntityKey is stored with a custom column type, so elements are plain SimplePaths rather than
     * nested entity paths.
     */
    public final CollectionPath<EntityKey, SimplePath<EntityKey>> relatedEntities = this.<EntityKey, SimplePath<EntityKey>>createCollection("relatedEntities", EntityKey.class, SimplePath.class, PathInits.DIRECT2);

    //inherited
    public final NumberPath<Long> timestamp = _super.timestamp;

    public final StringPath username = createString("username");

    public QAuditRevisionEntity(String variable) {
        super(AuditRevisionEntity.class, PathMetadataFactory.forVariable(variable));
    }

    public QAuditRevisionEntity(Path<? extends AuditRevisionEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    public QAuditRevisionEntity(PathMetadata<?> metadata) {
        super(AuditRevisionEntity.class, metadata);
    }

}

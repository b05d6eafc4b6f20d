/*
 * Gives Querydsl typed paths to the id and timestamp properties of the Envers default revision
 * entity, so revision queries need no string property names. The static instance uses the variable
 * defaultRevisionEntity. The constructors attach the same paths to another variable, a parent path
 * or given metadata, for example to alias the entity.
 */
package org.hibernate.envers;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;

/**
 * Querydsl query type for Envers' DefaultRevisionEntity (what querydsl-apt generates for the
 * QueryEntities declaration in com.garnorio.core.audit), base of QAuditRevisionEntity.
 */
public class QDefaultRevisionEntity extends EntityPathBase<DefaultRevisionEntity> {

    private static final long serialVersionUID = 1L;

    public static final QDefaultRevisionEntity defaultRevisionEntity = new QDefaultRevisionEntity("defaultRevisionEntity");

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final NumberPath<Long> timestamp = createNumber("timestamp", Long.class);

    public QDefaultRevisionEntity(String variable) {
        super(DefaultRevisionEntity.class, PathMetadataFactory.forVariable(variable));
    }

    public QDefaultRevisionEntity(Path<? extends DefaultRevisionEntity> path) {
        // Takes both type and metadata from the given path, so a path to a subtype keeps that
        // subtype.
        super(path.getType(), path.getMetadata());
    }

    public QDefaultRevisionEntity(PathMetadata<?> metadata) {
        super(DefaultRevisionEntity.class, metadata);
    }
}

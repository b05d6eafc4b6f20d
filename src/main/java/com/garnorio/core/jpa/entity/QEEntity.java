package com.garnorio.core.jpa.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.path.BeanPath;
import com.mysema.query.types.path.ComparablePath;

import java.util.UUID;

/**
 * Querydsl query type for EEntity, used as the _super of the entities' query types.
 */
@SuppressWarnings("rawtypes")
public class QEEntity extends BeanPath<EEntity> {

    private static final long serialVersionUID = 1L;

    public final ComparablePath<UUID> id = createComparable("id", UUID.class);

    public QEEntity(final Path<? extends EEntity> path) {
        super(path.getType(), path.getMetadata());
    }
}

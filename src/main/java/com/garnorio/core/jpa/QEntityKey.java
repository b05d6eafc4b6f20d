/*
 * Querydsl path for EntityKey values, exposing entityId as a comparable UUID path and entityType
 * as a string path so queries can filter on either.
 */
package com.garnorio.core.jpa;

import com.garnorio.core.entitykey.api.EntityKey;
import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.path.BeanPath;
import com.mysema.query.types.path.ComparablePath;
import com.mysema.query.types.path.StringPath;

import java.util.UUID;

public class QEntityKey extends BeanPath<EntityKey> {
	public final ComparablePath<UUID> entityId = createComparable(
			"entityId", UUID.class);

	public final StringPath entityType = createString("entityType");

	public QEntityKey(Path<? extends EntityKey> parent) {
		super(parent.getType(), parent.getMetadata());
	}

	/**
	 * The cast is unchecked because the metadata arrives with an unknown type parameter.
	 */
	@SuppressWarnings("unchecked")
	public QEntityKey(PathMetadata<?> metadata) {
		super(EntityKey.class, (PathMetadata<EntityKey>) metadata);
	}
}

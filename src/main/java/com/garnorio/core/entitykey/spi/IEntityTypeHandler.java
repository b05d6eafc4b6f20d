/*
 * Declares the operations for one entity type keyed by UUID. These cover existence checks, full or
 * summary retrieval of one entity or many, naming of the type, related audit and authorization
 * entity keys, and an optional permission stem.
 */
package com.garnorio.core.entitykey.spi;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntity;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An interface for an entity type handler.
 */
public interface IEntityTypeHandler<T extends IEntity> {

    boolean exists(UUID key);

    String getEntityClassName();

    String getEntityType();

    String getEntityTypeUriName();

    Set<EntityKey> getRelatedAuditEntities(UUID key);

    Set<EntityKey> getRelatedAuthorizationEntities(UUID key);

    Optional<T> retrieve(UUID key);

    Optional<? extends IEntity> retrieveSummary(UUID key);

    Map<UUID, ? extends IEntity> retrieveSummaries(Collection<UUID> keys);

    Optional<String> getPermissionStem();
}

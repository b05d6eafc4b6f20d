/*
 * Base for handlers that each serve one entity type. It stores the type code, the URI name, an
 * optional permission stem and an optional bean class. The derived operations all build on the
 * single-id retrieve that subclasses provide: exists, retrieveSummary and the bulk retrieve each
 * call it. Both summary methods pass each found entity through convertToSummary, which by default
 * returns the entity itself. Related audit entities default to none, and authorization relations
 * default to the audit ones, so overriding the audit method changes both.
 */
package com.garnorio.core.entitykey.impl;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.entitykey.spi.IEntityTypeHandler;
import com.garnorio.core.util.ConvertibleBean;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractEntityTypeHandler<T extends IEntity> implements IEntityTypeHandler<T> {

    private final String entityType;

    private final String entityTypeUriName;

    private final Class<? extends ConvertibleBean<T>> entityClass;

    private final String permissionStem;

    public AbstractEntityTypeHandler(String entityType, String entityTypeUriName,
            Class<? extends ConvertibleBean<T>> entityClass) {
        // Passes a null permission stem, which getPermissionStem then reports as absent.
        this(entityType, entityTypeUriName, null, entityClass);
    }

    public AbstractEntityTypeHandler(String entityType, String entityTypeUriName, String permissionStem,
            Class<? extends ConvertibleBean<T>> entityClass) {
        this.entityType = entityType;
        this.entityTypeUriName = entityTypeUriName;
        this.permissionStem = permissionStem;
        this.entityClass = entityClass;
    }

    @Override
    public boolean exists(UUID entityId) {
        return retrieve(entityId).isPresent();
    }

    @Override
    public String getEntityClassName() {
        // entityClass may be null, so a handler can register without a class name. The registry
        // then leaves that handler out of its class index and out of getEntityTypes.
        return entityClass == null ? null : entityClass.getName();
    }

    @Override
    public String getEntityType() {
        return entityType;
    }

    @Override
    public String getEntityTypeUriName() {
        return entityTypeUriName;
    }

    @Override
    public Set<EntityKey> getRelatedAuditEntities(UUID entityId) {
        return Collections.emptySet();
    }

    @Override
    public Set<EntityKey> getRelatedAuthorizationEntities(UUID entityId) {
        // by default, related authorization entities are just the audit entity associations
        return getRelatedAuditEntities(entityId);
    }

    @Override
    public Optional<String> getPermissionStem() {
        return Optional.fromNullable(permissionStem);
    }

    @Override
    public Optional<? extends IEntity> retrieveSummary(UUID entityId) {
        Optional<T> entity = retrieve(entityId);
        // An id with no entity gives absent, never a summary of null.
        return entity.isPresent() ? Optional.of(convertToSummary(entity.get())) : Optional.absent();
    }

    @Override
    public Map<UUID, ? extends IEntity> retrieveSummaries(Collection<UUID> ids) {
        Map<UUID, T> entityMap = retrieve(ids);
        Map<UUID, IEntity> summaryMap = Maps.newHashMap();
        // Ids that retrieve left out have no entry, so the result can be smaller than the input.
        for (Map.Entry<UUID, T> entry : entityMap.entrySet()) {
            summaryMap.put(entry.getKey(), convertToSummary(entry.getValue()));
        }
        return summaryMap;
    }

    /**
     * Default implementation of retrieve(ids). Subclass implementations should override this method with a more efficient bulk
     * implementation if supported
     */
    protected Map<UUID, T> retrieve(Collection<UUID> ids) {
        Map<UUID, T> map = Maps.newHashMap();
        for (UUID id : ids) {
            Optional<T> entity = retrieve(id);
            // Missing ids are dropped, and duplicate ids in the input collapse into one map key.
            if (entity.isPresent()) {
                map.put(id, entity.get());
            }
        }
        return map;
    }

    /**
     * Subclass implementations should override this method to convert the entity T to a summary type.
     */
    protected IEntity convertToSummary(T entity) {
        return entity;
    }
}

/*
 * Central lookup from two-character entity type codes to their handlers, with extra indexes by URI
 * name and by entity class name that register fills together. Other calls route an EntityKey or a
 * type code to its handler for existence checks, retrieval, summaries, permission stems and URI
 * names. When no handler matches, they answer absent or false. Related-entity queries follow
 * handler relations transitively, using the result set as the visited set so that cycles end.
 * Audit extensions live in a separate multimap that register does not touch.
 */
package com.garnorio.core.entitykey.impl;

import com.garnorio.core.entitykey.api.AuditExtension;
import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;
import com.garnorio.core.entitykey.spi.IEntityTypeHandler;
import com.garnorio.core.exception.BlackDuckServerException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Primary implementation of the {@link IEntityTypeRegistry}.
 */
public class EntityTypeRegistry implements IEntityTypeRegistry {

    /**
     * Logger.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * A map of entity type to entity type handler.
     */
    private final Map<String, IEntityTypeHandler<?>> typeHandlers = Maps
            .newConcurrentMap();

    /**
     * A map of entityType to AuditExtensions
     */
    private final Multimap<String, AuditExtension> auditExtensions = ArrayListMultimap
            .create();

    /**
     * A map from uri name to entity type handler.
     */
    private final Map<String, IEntityTypeHandler<?>> uriNameMap = Maps
            .newConcurrentMap();

    /**
     * A map of entity class to entity type. Can be populated as handlers are registered since handlers can optionally provide entity class names.
     */
    private final Map<String, String> entityClassName2entityType = Maps
            .newConcurrentMap();

    /**
     * Read-only view of the live map, so later registrations show through, but callers cannot add
     * or remove handlers through it.
     */
    public Map<String, IEntityTypeHandler<?>> getEntityTypeHandlers() {
        return Collections.unmodifiableMap(typeHandlers);
    }

    @VisibleForTesting
    public Optional<IEntityTypeHandler<?>> getEntityTypeHandler(String entityType) {
        return Optional.fromNullable(typeHandlers.get(entityType));
    }

    @Override
    public boolean exists(EntityKey key) {
        // Unlike retrieve, which answers absent, this rejects a null key outright.
        Assert.notNull(key);
        IEntityTypeHandler<?> handler = typeHandlers.get(key.getEntityType());
        boolean result = false;
        if (handler != null) {
            result = handler.exists(key.getEntityId());
        } else {
            // An unknown type logs a warning and counts as not existing.
            logger.warn(
                    "Unable to determine if entity key exists because not entity type is present for the given entity type [Entity key: {}].",
                    key);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("entity exists {} for entity key ({} {})", result, key.getEntityType(), key.getEntityId());
        }
        return result;
    }

    @Override
    public Optional<String> getEntityClass(String entityType) {
        // A null type is handled before the lookup because the concurrent map rejects null keys.
        IEntityTypeHandler<?> handler = entityType == null ? null : typeHandlers.get(entityType);
        Optional<String> result;
        if (handler == null) {
            result = Optional.absent();
        } else {
            // handlers may register without an entity class
            result = Optional.fromNullable(handler.getEntityClassName());
        }
        return result;
    }

    @Override
    public Optional<String> getUriName(String entityType) {
        IEntityTypeHandler<?> handler = typeHandlers.get(entityType);
        if (handler != null) {
            // Optional.of relies on the URI name being non-null, which register asserts.
            return Optional.of(handler.getEntityTypeUriName());
        } else {
            logger.debug("uri name lookup: entity type {} not registered", entityType);
            return Optional.absent();
        }
    }

    @Override
    public Optional<String> getEntityTypeFromUriName(String uriName) {
        IEntityTypeHandler<?> handler = uriNameMap.get(uriName);
        if (handler != null) {
            return Optional.of(handler.getEntityType());
        } else {
            // A miss here logs at error level, unlike getUriName; getEntityTypeFromUriNameOrSelf
            // gives a silent fallback instead.
            logger.error("entity type with uri name {} not registered", uriName);
            return Optional.absent();
        }
    }

    @Override
    public String getEntityTypeFromUriNameOrSelf(String uriName) {
        IEntityTypeHandler<?> handler = uriNameMap.get(uriName);
        if (handler != null) {
            return handler.getEntityType();
        }
        // Unknown URI names come back unchanged, so passing a type code such as "ab" that is not a
        // URI name returns "ab".
        return uriName;
    }

    @Override
    public Collection<String> getEntityTypes(String... entityKeyFilters) {

        String[] keys = entityKeyFilters;

        // With no filters, every registered type is considered, starting from a copy of the key
        // set.
        if (keys == null || keys.length == 0) {
            keys = new String[typeHandlers.keySet().size()];
            typeHandlers.keySet().toArray(keys);
        }

        Collection<String> filteredClasses = new ArrayList<>(64);

        for (String key : keys) {
            // Filter values that are not registered types are skipped silently.
            if (typeHandlers.containsKey(key)) {
                IEntityTypeHandler<?> typeHandler = typeHandlers.get(key);
                // Only types whose handler has a non-blank class name are kept. Filter order and
                // repeated filters carry into the result.
                if (!StringUtils.isBlank(typeHandler.getEntityClassName())) {
                    filteredClasses.add(key);
                }
            }
        }

        return filteredClasses;
    }

    public void register(IEntityTypeHandler<?> handler) {
        Assert.notNull(handler);
        String entityType = handler.getEntityType();
        Assert.notNull(entityType);
        // Type codes must be exactly two characters. For example, "abc" fails with a message that
        // gives length 3 and the handler details.
        if (entityType.length() != 2) {
            throw new BlackDuckServerException("entityType should be 2 characters, but it has " + entityType.length()
                    + " characters for " + typeHandlerToString(handler));
        }
        if (typeHandlers.containsKey(entityType)) {
            throw new BlackDuckServerException("Duplicate entity type " + entityType
                    + ", the entity type is registered already to " + typeHandlerToString(handler));
        }
        // This check runs before any map is written, so a rejected handler leaves all three
        // indexes unchanged.
        Assert.notNull(handler.getEntityTypeUriName());
        typeHandlers.put(entityType, handler);
        uriNameMap.put(handler.getEntityTypeUriName(), handler);
        // populate entity class to entity type map if applicable
        if (handler.getEntityClassName() != null) {
            entityClassName2entityType.put(handler.getEntityClassName(), entityType);
        }
        logger.debug("Add entity type handler {} -> {}", entityType, typeHandlerToString(handler));
    }

    @Override
    public <T extends IEntity> Optional<T> retrieve(EntityKey key) {
        if (key == null) {
            return Optional.absent();
        }
        // The caller chooses T, and nothing here checks it against the handler, so a mismatch
        // shows up only where the result is used.
        @SuppressWarnings("unchecked")
        IEntityTypeHandler<T> handler = (IEntityTypeHandler<T>) typeHandlers.get(key.getEntityType());
        Optional<T> result;
        if (handler == null) {
            result = Optional.absent();
        } else {
            result = handler.retrieve(key.getEntityId());
        }
        if (logger.isTraceEnabled()) {
            logger.trace("retrieve {} for entity key ({} {})", result, key.getEntityType(), key.getEntityId());
        }
        return result;
    }

    @Override
    public Collection<EntityKey> getRelatedAuditEntities(String entityClassName, UUID entityId) {
        Set<EntityKey> relatedEntites = Sets.newHashSet();
        // Unknown class names give an empty set. The starting entity is added only if some
        // relation leads back to it.
        String type = entityClassName2entityType.get(entityClassName);
        if (type != null) {
            EntityKey forEntity = EntityKey.entityKey(type, entityId);
            getRelatedAuditEntities(forEntity, relatedEntites);
        }
        return relatedEntites;
    }

    private void getRelatedAuditEntities(EntityKey forEntity, Set<EntityKey> cumulative) {
        IEntityTypeHandler<?> handler = typeHandlers.get(forEntity.getEntityType());
        if (handler != null) {
            Set<EntityKey> toBeAdded = handler.getRelatedAuditEntities(forEntity.getEntityId());
            if (toBeAdded != null) {
                for (EntityKey nextKey : toBeAdded) {
                    // Set.add returns false for a key already seen, which stops the recursion on
                    // cycles such as A to B to A and avoids expanding a shared relation twice.
                    if (cumulative.add(nextKey)) {
                        // note the recursive call to retrieve related entities of the related entity
                        getRelatedAuditEntities(nextKey, cumulative);
                    }
                }
            }
        }
    }

    @Override
    public Set<EntityKey> getRelatedAuthorizationEntities(EntityKey entityKey) {
        Assert.notNull(entityKey);
        Set<EntityKey> relatedEntityKeys = Sets.newHashSet();
        getRelatedAuthorizationEntities(entityKey, relatedEntityKeys);
        return relatedEntityKeys;
    }

    private void getRelatedAuthorizationEntities(EntityKey forEntity, Set<EntityKey> cumulative) {
        IEntityTypeHandler<?> handler = typeHandlers.get(forEntity.getEntityType());
        if (handler != null) {
            // Handlers that keep the base default return their audit relations here.
            Set<EntityKey> toBeAdded = handler.getRelatedAuthorizationEntities(forEntity.getEntityId());
            if (toBeAdded != null) {
                for (EntityKey nextKey : toBeAdded) {
                    if (cumulative.add(nextKey)) {
                        // note the recursive call to retrieve related entities of the related entity
                        getRelatedAuthorizationEntities(nextKey, cumulative);
                    }
                }
            }
        }
    }

    private String typeHandlerToString(IEntityTypeHandler<?> handler) {
        // The label entityTypeFullName here shows the URI name.
        return String.format("entity type handler: entityType = %s, entityTypeFullName = %s, class = %s",
                handler.getEntityType(), handler.getEntityTypeUriName(), handler.getClass());
    }

    @Override
    public void addAuditExtension(String entityType, AuditExtension auditExtension) {
        // Extensions pile up per type, duplicates included, whether or not the type has a handler.
        auditExtensions.put(entityType, auditExtension);
    }

    @Override
    public Collection<AuditExtension> getAuditExtensions(String entityType) {
        // ArrayListMultimap returns a live collection, empty for unknown types, never null.
        return auditExtensions.get(entityType);
    }

    @Override
    public Optional<String> getPermissionStem(String entityType) {
        IEntityTypeHandler<?> handler = entityType == null ? null : typeHandlers.get(entityType);
        Optional<String> result;
        if (handler == null) {
            result = Optional.absent();
        } else {
            result = handler.getPermissionStem();
        }
        return result;
    }

    @Override
    public Optional<? extends IEntity> retrieveSummary(EntityKey key) {
        if (key == null) {
            return Optional.absent();
        } else {
            IEntityTypeHandler<?> handler = typeHandlers.get(key.getEntityType());
            if (handler == null) {
                return Optional.absent();
            } else {
                return handler.retrieveSummary(key.getEntityId());
            }
        }
    }

    @Override
    public Map<EntityKey, ? extends IEntity> retrieveSummaries(Collection<EntityKey> keys) {
        // Groups the keys by type so that each handler gets one bulk call. Keys of unregistered
        // types are dropped, and repeated keys collapse in the result map.
        Multimap<String, UUID> byType = ArrayListMultimap.create();
        for (EntityKey key : keys) {
            byType.put(key.getEntityType(), key.getEntityId());
        }
        Map<EntityKey, IEntity> map = Maps.newHashMap();
        for (String entityType : byType.keySet()) {
            IEntityTypeHandler<?> handler = typeHandlers.get(entityType);
            if (handler != null) {
                Map<UUID, ? extends IEntity> summaries = handler.retrieveSummaries(byType.get(entityType));
                // A handler that returns null contributes nothing.
                if (summaries != null) {
                    for (Map.Entry<UUID, ? extends IEntity> entry : summaries.entrySet()) {
                        // Rebuilds each EntityKey from the type and the returned id, so the result
                        // is keyed the same way as the input.
                        map.put(EntityKey.entityKey(entityType, entry.getKey()), entry.getValue());
                    }
                }
            }
        }
        return map;
    }

}

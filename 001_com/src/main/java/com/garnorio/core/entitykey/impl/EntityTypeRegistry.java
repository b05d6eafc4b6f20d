/*
 * A registry that maps two-character entity type codes to their handlers and routes
 * EntityKey-based lookups to the matching handler. Each call to register fills three maps: type to
 * handler, URI name to handler, and bean class name to type. Lookups for a type with no registered
 * handler return false, an empty Optional or no entries instead of throwing. Related authorization
 * entities are collected by a recursive walk that shares one visited set. Audit extensions are
 * kept per type, apart from the handlers.
 */
package com.garnorio.core.entitykey.impl;

import com.garnorio.core.entitykey.api.AuditExtension;
import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;
import com.garnorio.core.entitykey.spi.IEntityTypeHandler;
import com.garnorio.core.exception.BlackDuckServerException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityTypeRegistry implements IEntityTypeRegistry {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * This is the primary index, keyed by the entity type code. Every EntityKey lookup goes
     * through it, and register refuses duplicate keys.
     */
    private final Map<String, IEntityTypeHandler<?>> typeHandlers = Maps.newConcurrentMap();

    /**
     * Keeps extensions in the order they were added, one list per entity type, and keeps the same
     * extension more than once if it is added twice.
     */
    private final Multimap<String, AuditExtension> auditExtensions = ArrayListMultimap.create();

    /**
     * Indexed by URI name. register does not check URI names for duplicates, so a later handler
     * with the same URI name replaces the earlier entry here while both stay in typeHandlers.
     */
    private final Map<String, IEntityTypeHandler<?>> uriNameMap = Maps.newConcurrentMap();

    /**
     * Filled only for handlers with a non-null class name. A later handler with the same class
     * name overwrites the mapped type.
     */
    private final Map<String, String> entityClassName2entityType = Maps.newConcurrentMap();

    /**
     * Returns an unmodifiable view of all registered handlers.
     *
     * @return An unmodifiable map view of all registered handlers.
     */
    public Map<String, IEntityTypeHandler<?>> getEntityTypeHandlers() {
        // Because this is a view, registrations made later show up in a map that was fetched
        // earlier.
        return Collections.unmodifiableMap(typeHandlers);
    }

    @VisibleForTesting
    public Optional<IEntityTypeHandler<?>> getEntityTypeHandler(final String entityType) {
        return Optional.ofNullable(typeHandlers.get(entityType));
    }

    @Override
    public boolean exists(final EntityKey entityKey) {
        // A null key throws here, whereas retrieve and retrieveSummary return empty for a null
        // key.
        Objects.requireNonNull(entityKey, "Entity key must be initialized.");
        final IEntityTypeHandler<?> handler = typeHandlers.get(entityKey.getEntityType());
        boolean result = false;
        if (handler != null) {
            result = handler.exists(entityKey.getEntityId());
        } else {
            // For an unregistered type the method logs a warning and answers false.
            this.logger.warn(
                    "Unable to determine if entity key exists because not entity type is present for the given entity type [Entity key: {}].",
                    entityKey);
        }
        if (this.logger.isTraceEnabled()) {
            this.logger.trace("entity exists {} for entity key ({} {})", result, entityKey.getEntityType(),
                    entityKey.getEntityId());
        }
        return result;
    }

    @Override
    public Optional<String> getEntityClass(final String entityType) {
        // The null check is needed because the concurrent map throws NullPointerException on a
        // null key.
        final IEntityTypeHandler<?> handler = (entityType == null) ? null : typeHandlers.get(entityType);
        Optional<String> result;
        if (handler == null) {
            result = Optional.empty();
        } else {
            result = Optional.ofNullable(handler.getEntityClassName());
        }
        return result;
    }

    @Override
    public Optional<String> getUriName(final String entityType) {
        // entityType must be non-null here, since it goes straight to ConcurrentHashMap.get, which
        // throws on a null key.
        final IEntityTypeHandler<?> handler = typeHandlers.get(entityType);
        if (handler != null) {
            // Optional.of is safe because register rejects handlers whose URI name is null.
            return Optional.of(handler.getEntityTypeUriName());
        }
        this.logger.debug("uri name lookup: entity type {} not registered", entityType);
        return Optional.empty();
    }

    @Override
    public Optional<String> getEntityTypeFromUriName(final String uriName) {
        final IEntityTypeHandler<?> handler = uriNameMap.get(uriName);
        if (handler != null) {
            return Optional.of(handler.getEntityType());
        }
        // A miss is logged at error level here, while getUriName logs its misses at debug.
        this.logger.error("entity type with uri name {} not registered", uriName);
        return Optional.empty();
    }

    @Override
    public String getEntityTypeFromUriNameOrSelf(final String uriName) {
        final IEntityTypeHandler<?> handler = uriNameMap.get(uriName);
        if (handler != null) {
            return handler.getEntityType();
        }
        // Falls back to the input. For example, with a handler of type "AB" and URI name "items",
        // the input "items" gives "AB", but "AB" comes back unchanged.
        return uriName;
    }

    @Override
    public Collection<String> getEntityTypes(final String... entityKeyFilters) {
        String[] keys = entityKeyFilters;
        // Null or empty filters mean every registered type. The key set is copied into an array
        // first.
        if ((keys == null) || (keys.length == 0)) {
            keys = new String[typeHandlers.keySet().size()];
            typeHandlers.keySet().toArray(keys);
        }
        final Collection<String> filteredClasses = new ArrayList<>(64);
        for (final String key : keys) {
            // Filter keys that are not registered are dropped without notice, and types whose
            // handler has a blank class name are left out. Filters {"AB","ZZ"} with only AB
            // registered, and a class set for AB, give ["AB"]. A filter key given twice appears
            // twice in the result.
            if (typeHandlers.containsKey(key)) {
                final IEntityTypeHandler<?> typeHandler = typeHandlers.get(key);
                if (!StringUtils.isBlank(typeHandler.getEntityClassName())) {
                    filteredClasses.add(key);
                }
            }
        }
        return filteredClasses;
    }

    public void register(final IEntityTypeHandler<?> handler) {
        Objects.requireNonNull(handler, "Entity type handler must be initialized.");
        final String entityType = handler.getEntityType();
        Objects.requireNonNull(entityType, "Entity type must be initialized.");
        // The length must be exactly two. "ABC" is rejected with a message reporting 3 characters.
        if (entityType.length() != 2) {
            throw new BlackDuckServerException("entityType should be 2 characters, but it has "
                    + entityType.length() + " characters for " + typeHandlerToString(handler));
        }
        if (typeHandlers.containsKey(entityType)) {
            throw new BlackDuckServerException("Duplicate entity type " + entityType
                    + ", the entity type is registered already to " + typeHandlerToString(handler));
        }
        // All checks run before any put, so a rejected handler leaves all three maps untouched.
        Objects.requireNonNull(handler.getEntityTypeUriName(), "Entity type URI name must be initialized.");
        typeHandlers.put(entityType, handler);
        uriNameMap.put(handler.getEntityTypeUriName(), handler);
        if (handler.getEntityClassName() != null) {
            entityClassName2entityType.put(handler.getEntityClassName(), entityType);
        }
        this.logger.debug("Add entity type handler {} -> {}", entityType, typeHandlerToString(handler));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IEntity> Optional<T> retrieve(final EntityKey key) {
        // A null key gives empty here rather than throwing.
        if (key == null) {
            return Optional.empty();
        }
        // The cast is unchecked. If the caller's T does not match the handler's entity type, the
        // ClassCastException only appears where the caller uses the result.
        final IEntityTypeHandler<T> handler = (IEntityTypeHandler<T>) typeHandlers.get(key.getEntityType());
        Optional<T> result;
        if (handler == null) {
            result = Optional.empty();
        } else {
            result = handler.retrieve(key.getEntityId());
        }
        if (this.logger.isTraceEnabled()) {
            this.logger.trace("retrieve {} for entity key ({} {})", result, key.getEntityType(), key.getEntityId());
        }
        return result;
    }

    /**
     * Entity key is the starting point for this recursive call
     */
    @Override
    public Set<EntityKey> getRelatedAuthorizationEntities(final EntityKey entityKey) {
        // The start key is not in the result unless a cycle leads back to it. If A relates to B,
        // and B relates to A and C, the result for A is {B, A, C}.
        Objects.requireNonNull(entityKey, "Entity key must be initialized.");
        final Set<EntityKey> relatedEntityKeys = Sets.newHashSet();
        getRelatedAuthorizationEntities(entityKey, relatedEntityKeys);
        return relatedEntityKeys;
    }

    /**
     * Recursively collects the related entities of the given entity. Keys already collected are not visited again.
     *
     * @param forEntity
     * @param cumulative
     */
    private void getRelatedAuthorizationEntities(final EntityKey forEntity, final Set<EntityKey> cumulative) {
        // A key of an unregistered type stays in the set but adds nothing further.
        final IEntityTypeHandler<?> handler = typeHandlers.get(forEntity.getEntityType());
        if (handler != null) {
            final Set<EntityKey> toBeAdded = handler.getRelatedAuthorizationEntities(forEntity.getEntityId());
            // A null set from a handler counts as no related entities.
            if (toBeAdded != null) {
                for (final EntityKey nextKey : toBeAdded) {
                    // add returns true only for a new key, so each key is expanded once and cycles
                    // end. Recursion depth grows with the length of the chain.
                    if (cumulative.add(nextKey)) {
                        getRelatedAuthorizationEntities(nextKey, cumulative);
                    }
                }
            }
        }
    }

    private String typeHandlerToString(final IEntityTypeHandler<?> handler) {
        // The URI name appears under the label entityTypeFullName.
        return String.format("entity type handler: entityType = %s, entityTypeFullName = %s, class = %s",
                handler.getEntityType(), handler.getEntityTypeUriName(), handler.getClass());
    }

    @Override
    public void addAuditExtension(final String entityType, final AuditExtension auditExtension) {
        // No check against registered types, so an extension can be added for a type that has no
        // handler.
        this.auditExtensions.put(entityType, auditExtension);
    }

    @Override
    public Collection<AuditExtension> getAuditExtensions(final String entityType) {
        // For an unknown type this gives an empty collection, not null. The collection is a live
        // view of the multimap.
        return this.auditExtensions.get(entityType);
    }

    @Override
    public Optional<IEntityTypeHandler.EntityDescription> getEntityDescription(final EntityKey key) {
        if (key == null) {
            return Optional.empty();
        }
        final IEntityTypeHandler<?> handler = typeHandlers.get(key.getEntityType());
        if (handler == null) {
            return Optional.empty();
        }
        final Optional<IEntityTypeHandler.EntityDescription> description = handler.getEntityDescription(key.getEntityId());
        // The message is built only when trace logging is on, so this call needs no isTraceEnabled
        // guard.
        this.logger.trace("got entity description {} for entity key {}", description, key);
        return description;
    }

    @Override
    public Optional<String> getPermissionStem(final String entityType) {
        // Guards null for the same reason as getEntityClass.
        final IEntityTypeHandler<?> handler = (entityType == null) ? null : typeHandlers.get(entityType);
        Optional<String> result;
        if (handler == null) {
            result = Optional.empty();
        } else {
            result = handler.getPermissionStem();
        }
        return result;
    }

    @Override
    public Optional<? extends IEntity> retrieveSummary(final EntityKey key) {
        if (key == null) {
            return Optional.empty();
        }
        final IEntityTypeHandler<?> handler = typeHandlers.get(key.getEntityType());
        if (handler == null) {
            return Optional.empty();
        }
        // A registered handler may still return empty if the id is not found.
        return handler.retrieveSummary(key.getEntityId());
    }

    @Override
    public Map<EntityKey, ? extends IEntity> retrieveSummaries(final Collection<EntityKey> keys) {
        // Grouping ids by type lets each handler get one bulk call. Keys (AB,u1), (AB,u2), (CD,u3)
        // give the AB handler [u1,u2] and the CD handler [u3]. Duplicate keys stay duplicated in
        // these lists until the handler's map collapses them.
        final Multimap<String, UUID> byType = ArrayListMultimap.create();
        for (final EntityKey key : keys) {
            byType.put(key.getEntityType(), key.getEntityId());
        }
        final Map<EntityKey, IEntity> map = Maps.newHashMap();
        for (final String entityType : byType.keySet()) {
            final IEntityTypeHandler<?> handler = typeHandlers.get(entityType);
            // Keys of unregistered types and ids the handler does not find are simply missing from
            // the result.
            if (handler != null) {
                final Map<UUID, ? extends IEntity> summaries = handler.retrieveSummaries(byType.get(entityType));
                if (summaries != null) {
                    for (final Map.Entry<UUID, ? extends IEntity> entry : summaries.entrySet()) {
                        // Each result key is rebuilt from the type and the returned id.
                        map.put(EntityKey.entityKey(entityType, entry.getKey()), entry.getValue());
                    }
                }
            }
        }
        return map;
    }

}

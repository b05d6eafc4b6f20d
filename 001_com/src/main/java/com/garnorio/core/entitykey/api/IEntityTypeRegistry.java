package com.garnorio.core.entitykey.api;

import com.garnorio.core.entitykey.spi.IEntityTypeHandler;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Registry for managing what entity types are available and providing methods for working with entity types.
 */
public interface IEntityTypeRegistry {

    /**
     * Returns an optional String with the class name for the specified entity type (if it exists).
     * 
     * @param entityType
     * @return Class name
     */
    Optional<String> getEntityClass(String entityType);

    /**
     * Returns the URI name for the specified entity type.
     * 
     * @param entityType
     * @return URI name
     */
    Optional<String> getUriName(String entityType);

    /**
     * Returns the entity type for the specified URI name.
     * 
     * @param uriName
     * @return entity type
     */
    Optional<String> getEntityTypeFromUriName(String uriName);

    /**
     * Returns the entity type for the specified URI name. If no entity type mapping rule exists, returns the passed-in
     * entity type name.
     * 
     * @param entityType
     * @return entity type
     */
    String getEntityTypeFromUriNameOrSelf(String entityType);

    /**
     * @param entityClasses
     * @return Collection of entity types
     */
    Collection<String> getEntityTypes(String... entityClasses);

    /**
     * @param entityType
     * @return permission stem
     */
    Optional<String> getPermissionStem(String entityType);

    /**
     * @param key
     * @return true if an entity exists
     */
    boolean exists(EntityKey key);

    /**
     * @param <T>
     * @param key
     * @return the entity for the specified key
     */
    <T extends IEntity> Optional<T> retrieve(EntityKey key);

    /**
     * Retrieves a summary of the supplied entity.
     * 
     * @param key
     *                The key of the entity which to generate a summary
     * @return The entity summary
     */
    Optional<? extends IEntity> retrieveSummary(EntityKey key);

    /**
     * Retrieves summaries for the supplied entities.
     * 
     * @param keys
     *                 The keys of the entities to summarize
     * @return A map of entity summaries keyed by their entity keys
     */
    Map<EntityKey, ? extends IEntity> retrieveSummaries(Collection<EntityKey> keys);

    /**
     * Retrieves {@linkplain EntityKey entity keys} of all related entities for {@link EntityKey key} for
     * authorization purpose.
     */
    Set<EntityKey> getRelatedAuthorizationEntities(EntityKey key);

    /**
     * Several extensions may be registered for one entity type; getAuditExtensions returns all
     * extensions registered for that type.
     */
    void addAuditExtension(String entityType, AuditExtension auditExtension);

    Collection<AuditExtension> getAuditExtensions(String entityType);

    /**
     * @param key
     * @return an object describing the specified entity
     */
    Optional<IEntityTypeHandler.EntityDescription> getEntityDescription(EntityKey key);

}

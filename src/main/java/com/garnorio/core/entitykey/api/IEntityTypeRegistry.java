package com.garnorio.core.entitykey.api;

import com.google.common.base.Optional;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Maps two-character entity types to classes, URI names and permission stems, and reads entities
 * and their audit and authorization relations.
 */
public interface IEntityTypeRegistry {

    /**
     * Returns the full class name for a type. If there is no registered class then empty.
     *
     * @param type
     *            the type to search
     */
    Optional<String> getEntityClass(String type);

    /**
     * Returns the uriName for the requested type. If not registered then empty.
     *
     * @param type
     *            the type to search
     */
    Optional<String> getUriName(String type);

    /**
     * Returns the type for a uriName. Empty if the uriName not registered.
     *
     * @param uriName
     *            the uriName to search
     */
    Optional<String> getEntityTypeFromUriName(String uriName);

    /**
     * Returns the type for a uriName, if known, otherwise uriName.
     *
     * @param uriName
     *            the uriName to search
     */
    String getEntityTypeFromUriNameOrSelf(String uriName);

    /**
     * Returns a collection of all entity-types having entity classes in the given packages
     * @param packageNames the names of packages to include in this list; if no packages are given, then all entities
     *                     are returned
     * @return a collection of entity-types for the requested packages
     */
    Collection<String> getEntityTypes(String... packageNames);

    /**
     * Returns the permission stem from the given entityType.
     * @param entityType
     * @return the stem or Optional.absent() if the entityType is unknown.
     */
    Optional<String> getPermissionStem(String entityType);

    /**
     * Returns true if the entity is known to exist in the graph.
     */
    boolean exists(EntityKey entityKey);

    /**
     * Retrieves the requested entity from the graph or {@link Optional#absent()} if it does not exist. The object
     * returned by this method should not be modified in any way, as it is possible that this object is shared and
     * changes to it could propagate.
     */
    <T extends IEntity> Optional<T> retrieve(EntityKey entityKey);

    /**
     * Retrieves the requested resources summary. The object returned by this method should not be modified in any way,
     * as it is possible that this object is shared and changes to it could propagate.
     */
    Optional<? extends IEntity> retrieveSummary(EntityKey entityKey);

    /**
     * For the given collection of entity keys, return a map from the input entity keys to summary values. For any
     * entity key input that cannot be read, there is no entry in the map.
     */
    Map<EntityKey, ? extends IEntity> retrieveSummaries(Collection<EntityKey> entityKeys);

    /**
     * Returns the entity keys for audit entities related to the given entity. To add other entities by type, call
     * addAuditExtension.
     */
    Collection<EntityKey> getRelatedAuditEntities(String entityType, final UUID entityId);

    Set<EntityKey> getRelatedAuthorizationEntities(EntityKey entityKey);

    /**
     * Add an audit extension to the map of audit extensions. This allows the client to add additional entities related
     * to one type of entity when auditing the other type of entity.
     *
     * @param clazz
     *            class to audit
     * @param extension
     *            additional class to audit related to clazz
     */
    void addAuditExtension(String clazz, AuditExtension extension);

    /**
     * Returns the audit extensions related to the given class name.
     *
     * @param clazz
     *            The class to search for audit extensions
     * @return a collection of audit extensions related to the given class name
     */
    Collection<AuditExtension> getAuditExtensions(String clazz);
}

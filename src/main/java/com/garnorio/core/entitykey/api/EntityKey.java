package com.garnorio.core.entitykey.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Key which identifies an entity by its ID and its two-character entity type.
 */
public final class EntityKey {
    /**
     * Every entity type code in EntityTypes has exactly this many characters.
     */
    public static final int ENTITY_TYPE_LENGTH = 2;

    /**
     * ID of the entity.
     */
    @NotNull
    private final UUID entityId;

    /**
     * The prefix by which the entity is known.
     */
    @Size(min = ENTITY_TYPE_LENGTH, max = ENTITY_TYPE_LENGTH)
    @NotNull
    private final String entityType;

    /**
     * Direct construction enforces non-blank values; the factory methods return null instead of
     * throwing.
     */
    private EntityKey(String entityType, UUID entityId) {
        Assert.isTrue(StringUtils.isNotBlank(entityType), "entityType should not be blank");
        Assert.notNull(entityId, "entityId should not be null");
        this.entityType = entityType;
        this.entityId = entityId;
    }

    /**
     * Returns the key of the given entity, or null if the entity is null or lacks a type or ID.
     */
    public static EntityKey entityKey(IEntity entityBase) {
        // Null entity yields null; otherwise the two-argument factory decides, so a blank type or
        // null ID also yields null.
        return entityBase == null ? null : entityKey(entityBase.getEntityType(), entityBase.getId());
    }

    /**
     * Returns an entityKey instance, or null if either value is null or blank.
     */
    @JsonCreator
    public static EntityKey entityKey(@JsonProperty("entityType") String entityType, @JsonProperty("entityId") UUID entityId) {
        // Also the Jackson creator, so JSON with a missing or blank field deserializes to null,
        // not an exception.
        return !StringUtils.isBlank(entityType) && (entityId != null) ? new EntityKey(entityType, entityId) : null;
    }

    /**
     * Transforms the given UUIDs into a list of EntityKey of the given type. The given ids must not contain null.
     *
     * @param entityType
     *            the type of entity key
     * @param entityIds
     *            the list of ids
     * @return a list of EntityKey, which is never null
     */
    public static List<EntityKey> entityKeys(final String entityType, Iterable<UUID> entityIds) {
        // The type is required non-empty, but it is not checked for the two-character length.
        Assert.notNull(entityType);
        Assert.hasLength(entityType);
        Assert.notNull(entityIds);
        // Copies the iterable into an array only to reject null elements before any key is built.
        Assert.noNullElements(Iterables.toArray(entityIds, UUID.class));

        // Lists.transform returns a lazy view over the copied list, so each get creates a new
        // EntityKey and the result reflects no later changes to entityIds.
        return Lists.transform(Lists.newArrayList(entityIds), new Function<UUID, EntityKey>() {

            @Override
            public EntityKey apply(UUID id) {
                return entityKey(entityType, id);
            }
        });
    }

    /**
     * Filters out those entity-key values for which the type of entity-key does not match the given type and
     * dispositions it into a map of entity-key-ID to value, where the entity-key is known to be of the given type.
     *
     * @param entityType
     *            the entity-type string from #EntityTypes
     * @param entityKeyMap
     *            the map of entity-keys to values
     * @return the map of entity-ID to value where there is an entry in entityKeyMap with an entity-key of the given
     *         type having the value indicated. The returned entity-ID is in {@link UUID} form, not in String form.
     */
    public static <T> Map<UUID, T> filterIdsWithType(String entityType, Map<EntityKey, T> entityKeyMap) {
        // Keys of other types are skipped; a null key in the map would throw when its type is
        // read.
        Assert.notNull(entityType);
        Assert.hasLength(entityType);
        Assert.notNull(entityKeyMap);
        // ImmutableMap.Builder throws on a duplicate key; since keys are unique by type and ID,
        // filtering by type leaves distinct IDs.
        ImmutableMap.Builder<UUID, T> entityIdMapBuilder = ImmutableMap.builder();
        for (Map.Entry<EntityKey, T> entry : entityKeyMap.entrySet()) {
            if (entityType.equals(entry.getKey().getEntityType())) {
                entityIdMapBuilder.put(entry.getKey().getEntityId(), entry.getValue());
            }
        }
        return entityIdMapBuilder.build();
    }

    /**
     * Filters out those entity-key values for which the type of entity-key does not match the given type and
     * dispositions it into a list of entity-key-ID of the given type.
     *
     * @param entityType
     *            the entity-type string from #EntityTypes
     * @param entityKeys
     *            the entity-keys to filter
     * @return the list of entity-IDs of those entity-keys having the given type. The returned entity-IDs are in
     *         {@link UUID} form, not in String form.
     */
    public static List<UUID> filterIdsWithType(final String entityType, Iterable<EntityKey> entityKeys) {
        // Rejects null or empty type and null elements up front, so the null checks in the
        // predicate and function cannot fail here.
        Assert.hasLength(entityType);
        Assert.notNull(entityKeys);
        Assert.noNullElements(Iterables.toArray(entityKeys, EntityKey.class));

        // Copied into a new ArrayList, so the result is a snapshot and keeps input order.
        List<UUID> result = Lists.newArrayList(Iterables.transform(Iterables.filter(entityKeys, new Predicate<EntityKey>() {

            @Override
            public boolean apply(EntityKey entityKey) {
                return (entityKey != null) && StringUtils.equals(entityKey.getEntityType(), entityType);
            }
        }), new Function<EntityKey, UUID>() {

            @Override
            public UUID apply(EntityKey entityKey) {
                Assert.notNull(entityKey);
                return entityKey.getEntityId();
            }
        }));

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EntityKey)) {
            return false;
        }
        EntityKey other = (EntityKey) o;
        // Equality uses both ID and type, matching hashCode; the same UUID under two types gives
        // two distinct keys.
        if (!Objects.equals(entityId, other.entityId)) {
            return false;
        }
        if (!Objects.equals(entityType, other.entityType)) {
            return false;
        }
        return true;
    }

    public UUID getEntityId() {
        return entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId, entityType);
    }

    @Override
    public String toString() {
        // Example: type PJ with an ID gives "PJ#" followed by the UUID string.
        return entityType + "#" + entityId;
    }
}

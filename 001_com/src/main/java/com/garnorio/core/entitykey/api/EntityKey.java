package com.garnorio.core.entitykey.api;

import com.garnorio.core.util.UuidUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Value object which uniquely identifies an entity by type and UUID.
 *
 */
public final class EntityKey implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Also used as the split limit when parsing, so changing it alters both the type length check
     * and how many parts a string key splits into.
     */
    public static final int ENTITY_TYPE_LENGTH = 2;
    public static final String DELIMITER = "~";

    @NotNull
    private final UUID entityId;

    @Size(min = ENTITY_TYPE_LENGTH, max = ENTITY_TYPE_LENGTH)
    @NotNull
    private final String entityType;

    /**
     * Callers reach this only through the factories, which screen out blank types and null ids
     * first, so these assertions guard against future direct use.
     */
    private EntityKey(final String entityType, final UUID entityId) {
        Assert.isTrue(org.apache.commons.lang3.StringUtils.isNotBlank(entityType), "entityType should not be blank");
        Assert.notNull(entityId, "entityId should not be null");

        this.entityType = entityType;
        this.entityId = entityId;
    }

    /**
     * Creates {@link EntityKey} for specified {@link IEntity}.
     *
     * @param entityBase
     *                       {@link IEntity} for which to create {@link EntityKey}
     * @return {@link EntityKey} for specified {@link IEntity}
     * @see #entityKey(String, UUID)
     */
    public static EntityKey entityKey(final IEntity entityBase) {
        // A null entity gives a null key rather than an exception; callers must handle null.
        return (entityBase == null) ? null : entityKey(entityBase.getEntityType(), entityBase.getId());
    }

    /**
     * Creates {@link EntityKey} for specified {@code entityId} and
     * {@code entityType}; returns null if either of the parameters are null or
     * if the {@code entityType} is blank.
     *
     * @param entityType
     *                       Type of entity to associate with {@link EntityKey}
     * @param entityId
     *                       {@link UUID} associated with specified type of entity
     * @return {@link EntityKey} for specified {@code entityId} and
     * {@code entityType}; null if {@code entityId} is null or if
     * {@code entityType} is blank
     */
    public static EntityKey entityKey(@JsonProperty("entityType") final String entityType,
            @JsonProperty("entityId") final UUID entityId) {
        // Lenient factory: blank type or null id yields null instead of throwing, unlike
        // jsonEntityKey.
        return (StringUtils.isBlank(entityType) || (entityId == null)) ? null : new EntityKey(entityType, entityId);
    }

    /**
     * JSON ConstructorFactory which creates an {@link EntityKey} instance using the following values. If <b>entityId</b>
     * is null or <b>entityType</b> is blank, this method will throw an {@link InvalidFormatException}. Do not use this
     * method if working with an entity key that is not JSON.
     *
     * @param entityType
     *                       Entity type represented as a two-character string
     * @param entityId
     *                       {@link UUID} used to identify an entity
     * @throws InvalidFormatException
     *                                    If {@code entityId} is null or {@code entityType} is blank, this method
     *                                    will throw an exception.
     */
    @JsonCreator
    public static EntityKey jsonEntityKey(@JsonProperty("entityType") final String entityType,
            @JsonProperty("entityId") final UUID entityId) throws InvalidFormatException {
        // Throws the Jackson format exception so that bad JSON input surfaces as a deserialization
        // error and never as a null key.
        if (StringUtils.isBlank(entityType)) {
            throw new InvalidFormatException("An entity key's entity type must not be blank.", entityType,
                    EntityKey.class);
        }
        if (null == entityId) {
            throw new InvalidFormatException("An entity key's entity id must not be null.", null, EntityKey.class);
        }
        return new EntityKey(entityType, entityId);
    }

    /**
     * Creates a list of {@link EntityKey} instances for the specified entity
     * type and corresponding entity IDs.
     *
     * @param entityType
     *                       Entity type of each {@link EntityKey} instance
     * @param entityIds
     *                       Entity IDs that make each {@link EntityKey} instance unique.
     * @return List of {@link EntityKey} instances.
     * @throws NullPointerException
     *                                    If {@code entityType} or {@code entityIds} is
     *                                    {@code null}.
     * @throws IllegalArgumentException
     *                                    If {@code entityType} is empty or if the {@code entityIds}
     *                                    collection contains a {@code null} value.
     */
    public static List<EntityKey> entityKeys(final String entityType, final Iterable<UUID> entityIds) {
        Objects.requireNonNull(entityType, "Entity type must be initialized.");
        Preconditions.checkArgument(StringUtils.isNotEmpty(entityType), "Entity type must not be empty.");
        Objects.requireNonNull(entityIds, "Entity ids must be initialized.");
        // Checked before mapping, so a null id fails fast; otherwise entityKey would silently turn
        // it into a null element.
        Assert.noNullElements(Iterables.toArray(entityIds, UUID.class));

        // Lists.transform returns a lazy view over the copied list, so each key is built again on
        // every access and the result cannot be modified.
        return Lists.transform(Lists.newArrayList(entityIds), new Function<UUID, EntityKey>() {
            @Override
            public EntityKey apply(final UUID id) {
                return entityKey(entityType, id);
            }
        });
    }

    /**
     * Parses a two-character {@code entityType} and an {@code entityId} from
     * the specified string. The expected format of the string is:
     * [entityType]~[entityId]. The entity key values must be delimited with
     * {@link #DELIMITER}.
     *
     * @param stringEntityKey
     *                            String containing two-character {@code entityType} and
     *                            {@code entityId}
     * @return {@link EntityKey} containing parsed information from the
     * specified string entity key
     * @throws IllegalArgumentException
     *                                      If string entity key contains invalid values according to the
     *                                      format specified above.
     * @throws IllegalArgumentException
     *                                      If the entity type of the specified string entity key has an
     *                                      invalid length.
     * @throws IllegalArgumentException
     *                                      If the specified string entity key does not contain
     *                                      {@link #DELIMITER}.
     * @throws NullPointerException
     *                                      If the specified string entity key is {@code null}.
     */
    public static EntityKey entityKey(final String stringEntityKey) {
        Objects.requireNonNull(stringEntityKey, "String entity key must be initialized.");
        // Limit 2 splits only at the first delimiter, e.g. "PJ~abc~def" gives type "PJ" and id
        // text "abc~def", which UuidUtils then has to reject.
        String[] entityKeyValues = stringEntityKey.split(DELIMITER, ENTITY_TYPE_LENGTH);
        // Fails when the input has no delimiter at all.
        Preconditions.checkArgument(ENTITY_TYPE_LENGTH == entityKeyValues.length,
                "Number of entity key values must be equal to " + ENTITY_TYPE_LENGTH + " [Actual: " + entityKeyValues.length + "].");
        String entityType = entityKeyValues[0];
        // The type must be exactly two characters, e.g. "PRJ~..." is rejected here even though the
        // constructor would accept it.
        Preconditions.checkArgument(ENTITY_TYPE_LENGTH == entityType.length(),
                "Entity type length must be equal to " + ENTITY_TYPE_LENGTH + " [Actual: " + entityType.length() + "].");
        UUID entityId = UuidUtils.fromString(entityKeyValues[1]);

        // Type is non-blank and the id is non-null by this point, so this never returns null
        // unless UuidUtils returns null.
        return entityKey(entityType, entityId);
    }

    /**
     * Filters the {@link UUID} values in the specified entity key map and returns a map containing only those
     * {@link UUID} values that have entity type equal to {@code entityType}.
     *
     * @param entityType
     *                       {@link String} containing entity type value
     * @param entityKeyMap
     *                       {@link Map} containing {@link EntityKey} instances mapped to some entity data
     * @param <T> the type of entity data in the {@code entityKeyMap}
     * @return {@link Map} containing only those {@link UUID} entity key values
     * that have entity type equal to {@code entityType}
     */
    public static <T> Map<UUID, T> filterIdsWithType(final String entityType, final Map<EntityKey, T> entityKeyMap) {
        Objects.requireNonNull(entityType, "Entity type must be initialized.");
        Preconditions.checkArgument(StringUtils.isNotEmpty(entityType), "Entity type must not be empty.");
        Objects.requireNonNull(entityKeyMap, "Entity key map must be initialized.");
        // ImmutableMap.Builder throws on build if two keys of the matching type share a UUID,
        // which can only happen with the same id under one type, so duplicates cannot occur from a
        // map keyed by EntityKey.
        ImmutableMap.Builder<UUID, T> entityIdMapBuilder = ImmutableMap.builder();
        for (Map.Entry<EntityKey, T> entry : entityKeyMap.entrySet()) {
            if (entityType.equals(entry.getKey().getEntityType())) {
                entityIdMapBuilder.put(entry.getKey().getEntityId(), entry.getValue());
            }
        }

        return entityIdMapBuilder.build();
    }

    /**
     * Filters the specified entity keys and returns {@link UUID} entity key values
     * that have entity type equal to {@code entityType}. The returning {@link UUID} values may contain duplicates.
     *
     * @param entityType
     *                        {@link String} containing entity type value used to filter entity keys.
     * @param entityKeys
     *                        Collection of {@link EntityKey} instances used to find {@link UUID} entity id values.
     * @return List of {@link UUID} entity id values.
     * @throws NullPointerException
     *                                    If {@code entityKeys} is {@code null}.
     * @throws IllegalArgumentException
     *                                    If {@code entityType} is {@code null} or empty, or if
     *                                    {@code entityKeys} contains a {@code null} value.
     */
    public static List<UUID> filterIdsWithType(final String entityType, final Iterable<EntityKey> entityKeys) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(entityType), "Entity type must not be empty.");
        Objects.requireNonNull(entityKeys, "Entity keys must be initialized.");
        // Rejects null elements up front, so the null checks inside the filter and function below
        // never trigger.
        Assert.noNullElements(Iterables.toArray(entityKeys, EntityKey.class));

        // Keeps the entity keys with an equal entity type.
        // At the end it returns a list of found entity ids.
        List<UUID> result = Lists.newArrayList(Iterables.transform(
                Iterables.filter(entityKeys, new Predicate<EntityKey>() {
                    @Override
                    public boolean apply(final EntityKey entityKey) {
                        return ((entityKey != null) && StringUtils.equals(entityKey.getEntityType(), entityType));
                    }
                }), new Function<EntityKey, UUID>() {
                    @Override
                    public UUID apply(@Nonnull final EntityKey entityKey) {
                        Objects.requireNonNull(entityKey, "Entity key must be initialized.");
                        return entityKey.getEntityId();
                    }
                }));

        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof EntityKey)) {
            return false;
        }
        EntityKey other = (EntityKey) o;
        // Both fields must match; the same UUID under two types gives two different keys.
        if (!Objects.equals(entityId, other.entityId)) {
            return false;
        } else if (!Objects.equals(entityType, other.entityType)) {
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

    /**
     * A null argument returns false, because the stored type is never null.
     */
    public boolean isOfType(final String entityType) {
        return this.entityType.equals(entityType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId, entityType);
    }

    @Override
    public String toString() {
        // Produces the same type~id form that entityKey(String) and EntityKeyEditor parse.
        return entityType + DELIMITER + entityId;
    }

}

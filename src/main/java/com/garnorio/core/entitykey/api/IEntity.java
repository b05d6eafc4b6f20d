package com.garnorio.core.entitykey.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.UUID;

/**
 * Interface of entities that have an ID and an entity type, from which an entityKey can be made.
 */
public interface IEntity {

    /**
     * Both values must be set for EntityKey.entityKey to return a key instead of null.
     */
    UUID getId();

    /**
     * Ignored for JSON because the type is fixed per class rather than carried as data.
     */
    @JsonIgnore
    String getEntityType();
}

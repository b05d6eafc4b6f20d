/*
 * Carries only an entity's UUID as payload, plus an action. The key is built once from the given
 * type and that UUID, because the UUID alone cannot name the type.
 */
package com.garnorio.core.event;

import com.garnorio.core.entitykey.api.EntityKey;

import java.util.UUID;

/**
 * An event that deals with entity ids instead of entity objects.
 * 
 */
public class EntityIdEvent extends AbstractEvent<UUID> implements IEntityEvent {

    private final String action;

    private final EntityKey entityKey;

    public EntityIdEvent(final String entityType, final UUID payload, final String action) {
        super(payload);
        // Built eagerly, so getEntityKey returns the same key on every call.
        this.entityKey = EntityKey.entityKey(entityType, payload);
        this.action = action;
    }

    public EntityIdEvent(final String entityType, final UUID payload, final String action,
            final AbstractEvent<?> cascadedParentEvent) {
        super(payload, cascadedParentEvent);
        this.entityKey = EntityKey.entityKey(entityType, payload);
        this.action = action;
    }

    @Override
    public EntityKey getEntityKey() {
        return this.entityKey;
    }

    @Override
    public String getAction() {
        return this.action;
    }

}

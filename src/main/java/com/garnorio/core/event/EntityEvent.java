/*
 * An entity event whose payload is the entity itself, paired with an action string such as the
 * constants on IEntityEvent.
 */
package com.garnorio.core.event;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntity;

public class EntityEvent<T extends IEntity> extends AbstractEvent<T> implements IEntityEvent {

    private final String action;

    public EntityEvent(final T payload, final String action) {
        super(payload);
        this.action = action;
    }

    public EntityEvent(final T payload, final String action, final AbstractEvent<?> cascadedParentEvent) {
        super(payload, cascadedParentEvent);
        this.action = action;
    }

    @Override
    public EntityKey getEntityKey() {
        // The key is derived from the payload on every call rather than stored.
        return EntityKey.entityKey(getPayload());
    }

    @Override
    public String getAction() {
        return this.action;
    }

}

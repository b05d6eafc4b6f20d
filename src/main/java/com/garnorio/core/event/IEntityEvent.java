package com.garnorio.core.event;

import com.garnorio.core.entitykey.api.EntityKey;

/**
 * An interface for events related to entities.
 * 
 */
public interface IEntityEvent {

    // The following constants are used by convention in the Event framework.
    public static final String CREATE = "CREATE";

    /**
     * Handler filters match actions with equals, so action strings must equal these exactly,
     * including case.
     */
    public static final String UPDATE = "UPDATE";

    public static final String DELETE = "DELETE";

    /**
     * Returns the entity key associated with the event.
     * 
     * @return The entity key associated with the event.
     */
    EntityKey getEntityKey();

    /**
     * Returns one of the standard actions.
     * 
     * @return One of the standard actions: CREATE, UPDATE, DELETE.
     */
    String getAction();
}

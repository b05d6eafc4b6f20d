package com.garnorio.core.jpa.entity;

import java.util.UUID;

import javax.persistence.MappedSuperclass;

/**
 * Base of entities with a UUID id that convert to the bean type T.
 */
@MappedSuperclass
public abstract class EEntity<T> extends EUuidIdBase {

    protected EEntity(final UUID id) {
        super(id);
    }
}

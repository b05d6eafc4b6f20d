package com.garnorio.core.jpa.entity;

import com.garnorio.core.jpa.JpaTypeConstants;

import java.util.UUID;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;

/**
 * Base of entities whose primary key is a UUID; a new entity without an id gets a random one when
 * it is created through the repository.
 */
@MappedSuperclass
public abstract class EUuidIdBase {

    @Id
    @Type(type = JpaTypeConstants.CUSTOM_UUID_TYPE)
    private UUID id;

    protected EUuidIdBase() {
    }

    protected EUuidIdBase(final UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public void setId(final UUID id) {
        this.id = id;
    }
}

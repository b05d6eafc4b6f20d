package com.garnorio.core.domain.api;

import java.io.Serializable;
import java.util.Optional;

/**
 * The basic functionality for persisting Java Objects in a data store.
 */
public interface IBdsRepositoryBase<T, ID extends Serializable> {
    /**
     * Check if the object with the given ID exists.
     */
    public boolean exists(ID id);

    /**
     * Optionally retrieve the Entity with the given ID.
     */
    public Optional<T> findOne(ID id);

    /**
     * Create the object.
     */
    public T create(T object);

    /**
     * Update an object that already exists.
     */
    public T update(T object);

    /**
     * Delete an entity.
     */
    public T delete(ID id);

    /**
     * Return the number of entities available.
     */
    public long count();

    /**
     * Deletes all instances of the type T.
     */
    public void deleteAll();
}

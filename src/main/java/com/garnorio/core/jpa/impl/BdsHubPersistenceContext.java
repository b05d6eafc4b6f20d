package com.garnorio.core.jpa.impl;

import com.garnorio.core.jpa.IPersistenceContext;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Persistence context implementation for the BDSHub persistence unit.
 * 
 */
public class BdsHubPersistenceContext implements IPersistenceContext {

    /**
     * The entity manager instance to use in the context of this persistence
     * context.
     */
    @PersistenceContext(unitName = "BDSHub", name = "BDSHub")
    private EntityManager entityManager;

    // IPersistenceContext interface implementation
    //
    @Override
    public EntityManager getEntityManager() {
        return entityManager;
    }
}

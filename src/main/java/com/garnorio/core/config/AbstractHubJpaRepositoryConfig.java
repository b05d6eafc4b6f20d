/*
 * Ties the generic repository configuration to the hub: repositories built by the superclass use
 * this injected persistence context's entity manager.
 */
package com.garnorio.core.config;

import com.garnorio.core.jpa.IPersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract superclass providing the configuration methods for the BDS Hub repositories.
 */
public abstract class AbstractHubJpaRepositoryConfig extends AbstractJpaRepositoryConfig {

    @Autowired
    private IPersistenceContext persistenceContext;

    public AbstractHubJpaRepositoryConfig() {
        // Every repository created through createRepository is bound to the transaction manager
        // bean with this name.
        super("bdsHubTransactionManager");
    }

    @Override
    protected IPersistenceContext getPersistenceContext() {
        return this.persistenceContext;
    }
}

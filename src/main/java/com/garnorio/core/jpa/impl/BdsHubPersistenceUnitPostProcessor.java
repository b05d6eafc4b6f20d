/*
 * Ties the parent's annotation-driven class discovery to the persistence unit named BDSHub,
 * building the metadata store by scanning the given package prefix with Reflections.
 */
package com.garnorio.core.jpa.impl;

import org.reflections.Reflections;
import org.reflections.Store;
import org.reflections.scanners.Scanner;
import org.springframework.orm.jpa.persistenceunit.PersistenceUnitPostProcessor;

public class BdsHubPersistenceUnitPostProcessor extends CustomPersistenceUnitPostProcessor implements
PersistenceUnitPostProcessor {

    // Constructors
    //
    public BdsHubPersistenceUnitPostProcessor(final String packagePrefix) {
        super("BDSHub", packagePrefix);
    }

    // Helper methods
    //
    @Override
    protected Store createStore(String packagePrefix) {
        // The parent calls this from its PostConstruct initializer and rejects a null store, so
        // this must return a usable store.
        Reflections reflections = new Reflections(packagePrefix, new Scanner[0]);
        return reflections.getStore();
    }
}

/*
 * Builds container-managed entity manager factories through Hibernate's Ejb3Configuration,
 * registering the single BasicType given at construction as a type override before the factory is
 * built.
 */
package com.garnorio.core.jpa.impl;

import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitInfo;

import org.hibernate.ejb.Ejb3Configuration;
import org.hibernate.ejb.HibernatePersistence;
import org.hibernate.type.BasicType;
import org.springframework.util.Assert;

public class CustomHibernatePersistence extends HibernatePersistence {

    private final BasicType type;

    public CustomHibernatePersistence(BasicType type) {
	super();
	this.type = type;
    }

    @Override
    public EntityManagerFactory createContainerEntityManagerFactory(final PersistenceUnitInfo info,
	    final Map properties) {
	// The null check runs only at factory creation, so a provider constructed with null fails when
	// the container first asks for a factory.
	Assert.notNull(type, "Valid non-null BasicType is required with CustomHibernatePersistence instanziation.");

	final Ejb3Configuration cfg = new Ejb3Configuration();
	Ejb3Configuration configured = cfg.configure(info, properties);

	// A null result from configure skips the override and is passed on as a null factory.
	if (configured != null) {
	    // Registered before buildEntityManagerFactory so that mappings using this type see the
	    // override.
	    configured.getHibernateConfiguration().registerTypeOverride(type);
	}

	return configured != null ? configured.buildEntityManagerFactory() : null;
    }
}

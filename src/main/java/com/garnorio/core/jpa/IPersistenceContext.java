package com.garnorio.core.jpa;

import javax.persistence.EntityManager;

/**
 * Allows for external access to the persistence manager class.
 * 
 */
public interface IPersistenceContext {
	/**
	 * Returns the entity manager
	 */
	EntityManager getEntityManager();
}

package com.garnorio.core.jpa.impl;

import com.garnorio.core.jpa.IPersistenceContext;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Base for DAOs that run named queries with positional parameters through the entity manager of
 * the supplied persistence context.
 */
public abstract class JpaNativeQueryDao {

    private final IPersistenceContext persistenceContext;

    public JpaNativeQueryDao(IPersistenceContext persistenceContext) {
	this.persistenceContext = persistenceContext;
    }

    protected EntityManager getEntityManager() {
	// The context is asked each time, so the caller gets whichever entity manager it currently
	// supplies.
	return persistenceContext.getEntityManager();
    }

    /**
     * Prepares a named query and sets its positional parameters.
     * 
     * @param queryName
     *            the name of the query to prepare
     * @param parms
     *            list of positional parameters. These should not be 1-biased.
     * @return the query just prepared.
     */
    protected Query prepareNamedQuery(String queryName, Object... parms) {
	// An unknown query name makes the entity manager throw here.
	Query query = getEntityManager().createNamedQuery(queryName);
	setParameters(query, parms);
	return query;
    }

    /**
     * Sets parameters on a query. This just handles boilerplate loop handling.
     * 
     * @param query
     *            the query for which to set parameters
     * @param positionalParms
     *            positional parameters to use. These should not be 1-biased (we adjust the indices as needed).
     */
    protected void setParameters(Query query, Object... positionalParms) {
	// A null array sets no parameters; a single null argument passed as varargs arrives as an
	// array holding null and binds null to position 1.
	if (positionalParms != null) {
	    for (int i = 0; i < positionalParms.length; i++) {
		// Impedance mismatch here: JPA APIs are 1-biased on indices (because they are based on SQL, which is 1-biased).
		// Java is zero biased. We will use Java conventions, but this method is where the mismatch needs to be handled.
		query.setParameter(i + 1, positionalParms[i]);
	    }
	}
    }

    /**
     * Convenience wrapper for executing named update queries with positional parameters.
     * 
     * @param queryName
     *            the name of the query
     * @param parms
     *            the parameters used for the query. These should be in the order of the question marks in the query.
     * @return the number of rows updated.
     */
    protected int executeUpdateNamedQuery(String queryName, Object... parms) {
	Query query = prepareNamedQuery(queryName, parms);
	// Must run inside an active transaction, as executeUpdate requires one.
	int result = query.executeUpdate();
	return result;
    }

}

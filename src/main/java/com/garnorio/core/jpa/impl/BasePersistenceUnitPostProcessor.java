package com.garnorio.core.jpa.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedSet;

import java.util.List;
import java.util.Set;

import javax.persistence.spi.PersistenceUnitTransactionType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.jpa.persistenceunit.MutablePersistenceUnitInfo;

/**
 * Base for post processors that force a fixed name, transaction type and unlisted-class rule onto
 * a persistence unit and add the class names a subclass supplies.
 */
public abstract class BasePersistenceUnitPostProcessor {

    // Data members
    //
    private final Logger logger = LoggerFactory.getLogger(getClass());

    // Configuration items
    //
    private final String persistenceUnitName;
    private final PersistenceUnitTransactionType persistenceUnitTransactionType;
    private final boolean excludeUnlistedClasses;

    // Constructors
    //
    /**
     * Creates a post processor for the given persistence unit.
     * 
     * @param persistenceUnitName
     *            the persistence unit name
     * @param persistenceUnitTransactionType
     *            the persistence unit transaction type
     * @param excludeUnlistedClasses
     *            flag indicating whether unlisted classes should be excluded
     */
    public BasePersistenceUnitPostProcessor(final String persistenceUnitName,
            final PersistenceUnitTransactionType persistenceUnitTransactionType,
            final boolean excludeUnlistedClasses) {
        // A blank name or a null transaction type fails here at construction rather than later
        // when the persistence unit is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(persistenceUnitName), "Persistence unit name must not be blank.");
        Preconditions.checkArgument(persistenceUnitTransactionType != null, "Persistence unit transaction type must be initialized.");
        this.persistenceUnitName = persistenceUnitName;
        this.persistenceUnitTransactionType = persistenceUnitTransactionType;
        this.excludeUnlistedClasses = excludeUnlistedClasses;
    }

    // Business operations
    //
    /**
     * Post-processes the provided mutable persistence unit info: sets the
     * persistence unit name, adds the additional class names that are not yet
     * managed, and sets the transaction type and the exclusion of unlisted
     * classes.
     * 
     * @param mutablePersistenceUnitInfo
     *            the mutable persistence unit info
     */
    public void postProcessPersistenceUnitInfo(
            final MutablePersistenceUnitInfo mutablePersistenceUnitInfo) {
        logger.info("Attempting to post process persistence unit info.");
        mutablePersistenceUnitInfo.setPersistenceUnitName(persistenceUnitName);
        // This is the live list, so the contains check below also sees names added earlier in the
        // same loop.
        final List<String> managedClassNameList = mutablePersistenceUnitInfo.getManagedClassNames();
        final int initialNumberOfManagedClassNames = managedClassNameList.size();
        int numberOfAdditionalClassNames = 0;
        final Iterable<String> additionalClassNames = retrieveAdditionalClassNames();
        // Copying into a sorted set drops duplicates and makes the add order alphabetical, so the
        // logs and managed class order stay the same from run to run; a null element fails here.
        final Set<String> sortedAdditionalClassNameSet = ImmutableSortedSet.copyOf(additionalClassNames);
        for (final String additionalClassName : sortedAdditionalClassNameSet) {
            // A name already present is only warned about and skipped, so no class is registered
            // twice.
            if (managedClassNameList.contains(additionalClassName)) {
                logger.warn("Class is already being managed: [Class: {}].", additionalClassName);
            } else {
                logger.info("Adding managed class: [Class: {}].", additionalClassName);
                mutablePersistenceUnitInfo.addManagedClassName(additionalClassName);
                numberOfAdditionalClassNames++;
            }
        }

        // Persistence unit transaction type
        mutablePersistenceUnitInfo.setTransactionType(persistenceUnitTransactionType);

        // Exclude unlisted classes
        mutablePersistenceUnitInfo.setExcludeUnlistedClasses(excludeUnlistedClasses);

        // Example: 3 names already managed plus 5 new ones gives 8; skipped duplicates are not
        // counted.
        final int numberOfManagedClassNames = initialNumberOfManagedClassNames + numberOfAdditionalClassNames;
        logger.info("Successfully post processed persistence unit info [Number of managed class names: {}].",
                numberOfManagedClassNames);
    }

    // Helper methods
    //
    /**
     * Retrieves the additional class names to be managed for the persistence
     * unit. This method is invoked within
     * {@link #postProcessPersistenceUnitInfo(MutablePersistenceUnitInfo)}.
     * 
     * @return an iterable of the additional class names to be managed for the
     * persistence unit
     */
    abstract protected Iterable<String> retrieveAdditionalClassNames();

    // Getters
    //
    /**
     * @return the persistence unit name
     */
    protected String getPersistenceUnitName() {
        return persistenceUnitName;
    }
}

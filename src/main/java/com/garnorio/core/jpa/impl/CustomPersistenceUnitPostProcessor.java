package com.garnorio.core.jpa.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.annotation.PostConstruct;
import javax.persistence.Entity;
import javax.persistence.MappedSuperclass;
import javax.persistence.spi.PersistenceUnitTransactionType;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses RESOURCE_LOCAL and excludes unlisted classes, so only the classes found by the scan below
 * end up managed.
 */
public abstract class CustomPersistenceUnitPostProcessor extends BasePersistenceUnitPostProcessor {

    // Data members
    //
    private final Logger logger = LoggerFactory.getLogger(getClass());

    // Configuration items
    //
    private final String packagePrefix;

    // Derived data members
    //
    private Store store = null;

    // Constructors
    //
    /**
     * Creates a post processor with a resource local transaction type that
     * excludes unlisted classes.
     * 
     * @param persistenceUnitName
     *            the name of the persistence unit
     * @param packagePrefix
     *            the package prefix to search for the following annotations:
     *            {@link Entity} and {@link MappedSuperclass}.
     */
    public CustomPersistenceUnitPostProcessor(final String persistenceUnitName, final String packagePrefix) {
        // Excluding unlisted classes means an entity missed by the scan is not managed at all.
        super(persistenceUnitName, PersistenceUnitTransactionType.RESOURCE_LOCAL, true);
        Preconditions.checkArgument(StringUtils.isNotBlank(packagePrefix), "Package prefix must not be blank.");
        this.packagePrefix = packagePrefix;
    }

    // Life cycle methods
    //
    @PostConstruct
    public void initialize() {
        // The store is built once after injection; retrieveAdditionalClassNames needs it, so
        // calling it before initialize fails on a null store.
        final Store createdStore = createStore(packagePrefix);
        Preconditions.checkState(createdStore != null, "Store must be initialized.");
        store = createdStore;
    }

    // Helper methods
    //
    /**
     * Retrieves a newly created store instance that will be used as a basis for
     * scanning metadata.
     * 
     * @param packagePrefix
     *            the package prefix to filter the Java classes defined within
     *            the classpath (i.e. java.io.).
     * @return a newly created store instance that will be used as a basis for
     * scanning metadata.
     */
    abstract protected Store createStore(String packagePrefix);

    /**
     * {@inheritDoc}
     * 
     * @see BasePersistenceUnitPostProcessor#retrieveAdditionalClassNames
     */
    @Override
    protected Iterable<String> retrieveAdditionalClassNames() {
        // Find all persistence unit managed classes
        final Set<String> persistenceUnitManagedClassSet = findPersistenceUnitManagedClassNames();

        // Find entity classes that are managed by this persistence unit
        final Set<String> entitySet = retrieveTypesAnnotatedWith(Entity.class);
        // An entity is added only if it also carries PersistenceUnitManagedClass naming this unit;
        // for example 40 entities with 12 marked for this unit give 12.
        final Set<String> supportedEntitySet = retrieveIntersection(entitySet, persistenceUnitManagedClassSet);
        logger.info("Number of Entity names: {} | Number of supported Entity names: {}", entitySet.size(),
                supportedEntitySet.size());

        // Find mapped super classes that are managed by this persistence unit
        final Set<String> mappedSuperclassSet = retrieveTypesAnnotatedWith(MappedSuperclass.class);
        final Set<String> supportedMappedSuperclassSet = retrieveIntersection(mappedSuperclassSet,
                persistenceUnitManagedClassSet);
        logger.info("Number of MappedSuperclass names: {} | Number of supported MappedSuperclass names: {}",
                mappedSuperclassSet.size(), supportedMappedSuperclassSet.size());

        // Create union of the two above sets
        final Set<String> additionalClassNameSet = retrieveUnion(supportedEntitySet, supportedMappedSuperclassSet);
        logger.info("Number of additional class names: {}", additionalClassNameSet.size());
        // The sets returned are live Guava views, not copies; they are read once by the base
        // class.
        return additionalClassNameSet;
    }

    /**
     * Finds the classes annotated with {@link PersistenceUnitManagedClass}
     * whose persistence unit names include the target persistence unit name.
     * 
     * @return the set of persistence unit managed class names found that match
     * the target persistence unit name.
     */
    private Set<String> findPersistenceUnitManagedClassNames() {
        // Each scanned name is loaded and its annotation checked, because the store gives names
        // only, not the unit names on the annotation.
        final Set<String> resultSet = Sets.newHashSet();
        final Set<String> persistenceUnitManagedClassNameSet = retrieveTypesAnnotatedWith(
                PersistenceUnitManagedClass.class);
        for (final String persistenceUnitManagedClassName : persistenceUnitManagedClassNameSet) {
            Class<?> managedClass = null;
            try {
                // Any name the scan reports must be loadable here; a missing class stops post
                // processing.
                managedClass = Class.forName(persistenceUnitManagedClassName);
            } catch (final ClassNotFoundException e) {
                throw new IllegalStateException(
                        "Unable to retrieve persistence unit managed class because it could not be found: "
                                + persistenceUnitManagedClassName, e);
            }
            final PersistenceUnitManagedClass persistenceUnitManagedClass = managedClass
                    .getAnnotation(PersistenceUnitManagedClass.class);
            final String[] actualPersistenceUnitNameArray = persistenceUnitManagedClass.persistenceUnitName();
            final String expectedPersistenceUnitName = getPersistenceUnitName();
            for (final String actualPersistenceUnitName : actualPersistenceUnitNameArray) {
                // Names compare exactly and are case sensitive; one match is enough, so the search
                // breaks.
                if (expectedPersistenceUnitName.equals(actualPersistenceUnitName)) {
                    resultSet.add(persistenceUnitManagedClassName);
                    break;
                }
            }
        }
        return resultSet;
    }

    /**
     * Finds the names of the types in the store that are annotated with the
     * target annotation.
     * 
     * @param annotationClass
     *            the target annotation class
     * @return the set of class names annotated with the target annotation
     */
    private Set<String> retrieveTypesAnnotatedWith(final Class<?> annotationClass) {
        final String annotationClassName = annotationClass.getName();
        // The store is looked up by the annotation's fully qualified name.
        return store.getTypesAnnotatedWith(annotationClassName);
    }

    /**
     * Intersects the specified sets, producing a set that only contains the
     * common elements.
     * 
     * @param set1
     *            the first set. Must not be <code>null</code>.
     * @param set2
     *            the second set. Must not be <code>null</code>.
     * @return a combined set that only contains the common elements of the two
     * provided sets.
     */
    private Set<String> retrieveIntersection(final Set<String> set1, final Set<String> set2) {
        // A view backed by both sets; neither set may be null.
        return Sets.intersection(set1, set2);
    }

    /**
     * Performs a union of the specified sets, producing a set that contains all
     * of the elements given within the two specified sets.
     * 
     * @param set1
     *            the first set
     * @param set2
     *            the second set
     * @return a combined set that contains all of the elements from both
     * sources.
     */
    private Set<String> retrieveUnion(final Set<String> set1, final Set<String> set2) {
        // A view backed by both sets, with no duplicates.
        return Sets.union(set1, set2);
    }
}

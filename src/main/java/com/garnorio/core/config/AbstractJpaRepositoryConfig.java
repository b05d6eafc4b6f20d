package com.garnorio.core.config;

import com.garnorio.core.audit.AuditRevisionEntity;
import com.garnorio.core.audit.AuditRevisionListener;
import com.garnorio.core.event.IEventEngine;
import com.garnorio.core.jpa.IPersistenceContext;
import com.garnorio.core.jpa.repository.impl.CustomJpaRepositoryFactoryBean;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.dao.support.PersistenceExceptionTranslator;
import org.springframework.orm.hibernate4.HibernateExceptionTranslator;

/**
 * Abstract configuration superclass for JPA repositories. This class provides the necessary superstructure for
 * creating spring data / bds jpa repositories.
 */
public abstract class AbstractJpaRepositoryConfig {
    /**
     * The name of the transaction manager bean.
     */
    private final String txMgrName;

    @Autowired
    private BeanFactory beanFactory;

    @Autowired
    private IEventEngine eventEngine;

    @Autowired
    private ValidationExceptionHandler exceptionHandler;

    /**
     * The name is only stored here and is resolved as a bean name when each repository is built,
     * so a wrong name fails at repository creation, not at construction.
     */
    public AbstractJpaRepositoryConfig(final String txMgrName) {
        this.txMgrName = txMgrName;
    }

    /**
     * @return The underlying persistence context that should be queried.
     */
    protected abstract IPersistenceContext getPersistenceContext();

    /**
     * Creates a jpa repository configured using the settings in this class.
     *
     * @param repositoryInterface
     *            The repository interface (must be an implementation of the lowest level {@link Repository} interface)
     * @return The repository implementation.
     */
    protected <T> T createRepository(final Class<? extends T> repositoryInterface) {
        return createRepository(repositoryInterface, null);
    }

    /**
     * Creates a jpa repository configured using the settings in this class, wired to optional extension implementation.
     *
     * @param repositoryInterface
     *            The repository interface (must be an implementation of the lowest level {@link Repository} interface)
     * @param repositoryExtension
     *            An optional fragment implementation.
     * @return The repository implementation.
     */
    protected <T> T createRepository(final Class<? extends T> repositoryInterface,
            final Object repositoryExtension) {

        // A new factory is built for every call, so each repository gets its own factory with
        // audit revisions recorded as AuditRevisionEntity.
        final CustomJpaRepositoryFactoryBean factory = new CustomJpaRepositoryFactoryBean(
                AuditRevisionEntity.class, exceptionHandler, eventEngine);
        factory.setRepositoryInterface(repositoryInterface);
        factory.setTransactionManager(txMgrName);
        factory.setBeanFactory(beanFactory);
        // The entity manager is read from the subclass's persistence context on each call, so
        // getPersistenceContext must already return a wired context when repositories are created.
        factory.setEntityManager(getPersistenceContext().getEntityManager());
        // A null extension means the repository has no custom fragment; the single-argument
        // overload always passes null.
        factory.setCustomImplementation(repositoryExtension);
        // Must run after every setter above, because it builds the repository from the properties
        // already set; getObject is only valid after it.
        factory.afterPropertiesSet();

        // Unchecked cast: the caller's T must be a supertype of the given interface or the
        // mismatch surfaces later as a ClassCastException.
        return (T) factory.getObject();
    }

    @Bean
    public PersistenceExceptionTranslator persistenceExceptionTranslator() {
        return new HibernateExceptionTranslator();
    }

    /**
     * @return A new audit revision listener.
     */
    @Bean
    public AuditRevisionListener detailedRevisionListener() {
        return new AuditRevisionListener();
    }
}

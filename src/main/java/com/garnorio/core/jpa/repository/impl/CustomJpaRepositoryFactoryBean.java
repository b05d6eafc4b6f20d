package com.garnorio.core.jpa.repository.impl;

import com.garnorio.core.event.IEventEngine;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;

import javax.persistence.EntityManager;

import org.springframework.data.jpa.repository.support.JpaRepositoryFactoryBean;

/**
 * Custom Spring Data repository factory bean that allows for the implementation of base methods in special base classes
 * without having to avoid overriding existing base implementation methods.
 */
public class CustomJpaRepositoryFactoryBean extends JpaRepositoryFactoryBean {

    /**
     * May be null, in which case the factory falls back to DefaultRevisionEntity.
     */
    private final Class<?> revisionEntityClass;
    private final ValidationExceptionHandler exceptionHandler;
    private final IEventEngine eventEngine;

    public CustomJpaRepositoryFactoryBean(Class<?> revisionEntityClass,
                                          ValidationExceptionHandler exceptionHandler,
                                          IEventEngine eventEngine) {
        this.revisionEntityClass = revisionEntityClass;
        this.exceptionHandler = exceptionHandler;
        this.eventEngine = eventEngine;
    }

    /**
     * Called by Spring Data with the bean's entity manager. It passes along the settings given to
     * this bean's constructor.
     */
    @Override
    protected CustomJpaRepositoryFactory createRepositoryFactory(EntityManager entityManager) {
        return new CustomJpaRepositoryFactory(entityManager, revisionEntityClass, exceptionHandler, eventEngine);
    }

}

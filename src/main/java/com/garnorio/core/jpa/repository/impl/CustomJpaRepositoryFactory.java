/*
 * Chooses the repository implementation for each repository. A domain type that is a
 * ConvertibleBean selects a convertible repository, and an interface that extends
 * RevisionRepository then adds revision support on top of it. getRepository first verifies that
 * the interface's revision number type matches the configured revision entity.
 * getRepositoryBaseClass returns the chosen class, and getTargetRepository builds the instance
 * with the shared exception handler, event engine, a conversion service and the lock metadata
 * provider. A revision interface over a non-convertible entity is only logged as an error and gets
 * a plain BdsRepository.
 */
package com.garnorio.core.jpa.repository.impl;

import com.garnorio.core.event.IEventEngine;
import com.garnorio.core.util.ConvertibleBean;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;

import java.io.Serializable;

import javax.persistence.EntityManager;

import org.hibernate.envers.DefaultRevisionEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ConversionServiceFactoryBean;
import org.springframework.core.GenericTypeResolver;
import org.springframework.core.convert.ConversionService;
import org.springframework.data.envers.repository.support.ReflectionRevisionEntityInformation;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;
import org.springframework.data.jpa.repository.support.LockModeRepositoryPostProcessor;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.history.RevisionRepository;
import org.springframework.data.repository.history.support.RevisionEntityInformation;
import org.springframework.util.ClassUtils;

/**
 * Custom Spring Data repository factory that allows for the implementation of base methods in special base classes
 * without having to avoid overriding existing base implementation methods.
 */
public class CustomJpaRepositoryFactory extends JpaRepositoryFactory {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Describes the revision entity; its revision number type is compared with each revision
     * repository's declared type.
     */
    private final RevisionEntityInformation revisionEntityInformation;
    private final LockModeRepositoryPostProcessor lockModePostProcessor;
    private final IEventEngine eventEngine;
    private final ValidationExceptionHandler exceptionHandler;

    public CustomJpaRepositoryFactory(final EntityManager entityManager,
            final Class<?> revisionEntityClass,
            final ValidationExceptionHandler exceptionHandler,
            final IEventEngine eventEngine) {
        super(entityManager);
        // With no configured class, it falls back to the Envers DefaultRevisionEntity.
        Class<?> clazz = revisionEntityClass == null ? DefaultRevisionEntity.class : revisionEntityClass;
        // The default entity gets the fixed DefaultRevisionEntityInformation; any other class is
        // read by reflection through ReflectionRevisionEntityInformation.
        this.revisionEntityInformation = DefaultRevisionEntity.class.equals(clazz) ? new DefaultRevisionEntityInformation()
                : new ReflectionRevisionEntityInformation(clazz);
        lockModePostProcessor = LockModeRepositoryPostProcessor.INSTANCE;
        this.exceptionHandler = exceptionHandler;
        this.eventEngine = eventEngine;
    }

    @Override
    protected <T, ID extends Serializable> JpaRepository<?, ?> getTargetRepository(RepositoryMetadata metadata,
            EntityManager entityManager) {

        boolean conv = needsConvertibleRepository(metadata);
        boolean rev = needsRevisionRepository(metadata);

        // The cast widens the id type to Serializable so one entityInformation can feed all three
        // repository constructors.
        JpaEntityInformation<T, Serializable> entityInformation = (JpaEntityInformation<T, Serializable>) getEntityInformation(metadata.getDomainType());

        // Built for each repository by getConversionService; convertible repositories use it to
        // turn beans into entities.
        ConversionService conversionSvc = getConversionService();
        BdsRepository<?, ?> repository;
        if (!conv) {
            if (rev) {
                // Logged rather than thrown, so creation continues with a plain repository.
                logger.error("can not create revision repository for a non-convertible entity {}", metadata);
            }
            repository = new BdsRepository<>(entityInformation, entityManager, exceptionHandler);
        } else {
            // the domain type is only known to be a ConvertibleBean at runtime, so raw types are used here
            if (!rev) {
                repository = new BdsConvertibleRepository(entityInformation,
                        entityManager,
                        exceptionHandler,
                        conversionSvc,
                        eventEngine);
            } else {
                repository = new BdsConvertibleRevisionRepository(entityInformation,
                        revisionEntityInformation,
                        entityManager,
                        exceptionHandler,
                        conversionSvc,
                        eventEngine);
            }
        }

        ((SimpleJpaRepository<?, ?>) repository).setLockMetadataProvider(lockModePostProcessor.getLockMetadataProvider());

        return repository;
    }

    private ConversionService getConversionService() {
        // afterPropertiesSet must run before getObject, because the factory builds the service
        // there. With no converters set, the service holds only the default conversions.
        ConversionServiceFactoryBean factory = new ConversionServiceFactoryBean();
        factory.afterPropertiesSet();
        return factory.getObject();
    }

    private boolean needsConvertibleRepository(RepositoryMetadata metadata) {
        // For example, an entity class that implements ConvertibleBean makes this true and selects
        // a convertible repository.
        return ConvertibleBean.class.isAssignableFrom(metadata.getDomainType());
    }

    private boolean needsRevisionRepository(RepositoryMetadata metadata) {
        // Decided by the repository interface, not the entity: an interface that extends
        // RevisionRepository needs revision support.
        return RevisionRepository.class.isAssignableFrom(metadata.getRepositoryInterface());
    }

    @Override
    protected Class<?> getRepositoryBaseClass(RepositoryMetadata metadata) {
        boolean conv = needsConvertibleRepository(metadata);
        boolean rev = needsRevisionRepository(metadata);

        // Uses the same decision order as getTargetRepository, so the reported base class matches
        // the instance built there.
        if (!conv) {
            return BdsRepository.class;
        }

        if (!rev) {
            return BdsConvertibleRepository.class;
        }

        return BdsConvertibleRevisionRepository.class;
    }

    // checks that the repository's revision number type matches the configured revision entity
    @SuppressWarnings({
        "unchecked", "rawtypes" })
    @Override
    public <T> T getRepository(Class<T> repositoryInterface, Object customImplementation) {

        // Only revision repositories are checked; all others go straight to the superclass.
        if (RevisionRepository.class.isAssignableFrom(repositoryInterface)) {
            Class<?>[] typeArguments = GenericTypeResolver.resolveTypeArguments(repositoryInterface,
                    RevisionRepository.class);
            // Index 2 is the third type parameter of RevisionRepository, the revision number type;
            // for IBdsConvertibleRevisionRepository that is Integer.
            Class<?> revisionNumberType = typeArguments[2];
            // Boxes a primitive number type, so int becomes Integer and can equal the boxed type
            // from the generic declaration.
            Class<?> revisionEntityInformationNumberType = ClassUtils.resolvePrimitiveIfNecessary(revisionEntityInformation
                    .getRevisionNumberType());

            // A mismatch fails at repository creation, for example an interface typed to Long
            // against a revision entity numbered by Integer.
            if (!revisionEntityInformationNumberType.equals(revisionNumberType)) {
                throw new IllegalStateException(
                        String.format(
                                "Configured a revision entity type of %s with a revision type of %s but the repository interface is typed to a revision type of %s!",
                                repositoryInterface,
                                revisionEntityInformation.getRevisionNumberType(),
                                revisionNumberType));
            }
        }

        return super.getRepository(repositoryInterface, customImplementation);
    }

}

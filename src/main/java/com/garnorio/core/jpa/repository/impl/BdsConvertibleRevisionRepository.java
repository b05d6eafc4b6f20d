/*
 * Adds revision history to the convertible repository by passing every RevisionRepository method
 * to an Envers revision repository. That delegate is built over the same entity information and
 * entity manager. Revision reads return entities of type ET as stored, not converted beans. The
 * lock metadata provider is forwarded to the delegate so both use the same locking settings.
 */
package com.garnorio.core.jpa.repository.impl;

import com.garnorio.core.event.IEventEngine;
import com.garnorio.core.util.ConvertibleBean;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;

import java.io.Serializable;

import javax.persistence.EntityManager;

import org.springframework.core.convert.ConversionService;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.envers.repository.support.EnversRevisionRepositoryImpl;
import org.springframework.data.history.Revision;
import org.springframework.data.history.Revisions;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.LockMetadataProvider;
import org.springframework.data.repository.history.RevisionRepository;
import org.springframework.data.repository.history.support.RevisionEntityInformation;

public class BdsConvertibleRevisionRepository<ET extends ConvertibleBean<T>, T, ID extends Serializable> extends
BdsConvertibleRepository<ET, T, ID> implements RevisionRepository<ET, ID, Integer> {

    /**
     * Delegate that answers all revision queries and shares this repository's entity manager.
     */
    private final EnversRevisionRepositoryImpl<ET, ID, Integer> enversRepository;

    public BdsConvertibleRevisionRepository(final JpaEntityInformation<ET, ID> entityInformation,
            final RevisionEntityInformation revisionEntityInformation,
            final EntityManager entityManager,
            final ValidationExceptionHandler exceptionHandler,
            final ConversionService conversionService,
            final IEventEngine eventEngine) {

        super(entityInformation, entityManager, exceptionHandler, conversionService, eventEngine);
        // Built with Integer revision numbers, matching the type the factory checks against the
        // repository interface's declared revision type.
        enversRepository = new EnversRevisionRepositoryImpl<ET, ID, Integer>(entityInformation,
                revisionEntityInformation,
                entityManager);
    }

    @Override
    public void setLockMetadataProvider(LockMetadataProvider lockMetadataProvider) {
        // The delegate is a separate repository instance, so it needs the provider too for its
        // queries to use the same lock settings.
        super.setLockMetadataProvider(lockMetadataProvider);
        enversRepository.setLockMetadataProvider(lockMetadataProvider);
    }

    @Override
    public Revision<Integer, ET> findLastChangeRevision(ID id) {
        return enversRepository.findLastChangeRevision(id);
    }

    @Override
    public Revisions<Integer, ET> findRevisions(ID id) {
        return enversRepository.findRevisions(id);
    }

    @Override
    public Page<Revision<Integer, ET>> findRevisions(ID id, Pageable pageable) {
        return enversRepository.findRevisions(id, pageable);
    }

}

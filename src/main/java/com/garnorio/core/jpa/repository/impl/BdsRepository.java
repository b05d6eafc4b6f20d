/*
 * Base repository over the Querydsl JPA repository that provides checked create, update and
 * delete. Each write first confirms through findOne that the id is absent or present, runs the
 * optional ICrudChecker, then persists, merges or removes through the entity manager. Failures are
 * validation exceptions built by the exception handler from a message key, the entity name and the
 * id attribute name. The flushing variants run the same write and then flush, so database errors
 * surface within the call.
 */
package com.garnorio.core.jpa.repository.impl;

import com.garnorio.core.jpa.entity.EUuidIdBase;
import com.garnorio.core.jpa.repository.IBdsRepository;
import com.garnorio.core.jpa.repository.ICrudChecker;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.util.BeanConverter;
import com.garnorio.core.validation.i18n.ValidationMessages;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;
import com.mysema.query.types.Predicate;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.springframework.data.domain.Page;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.QueryDslJpaRepository;
import org.springframework.util.Assert;

/**
 * Base class for repositories used by Blackduck Server.
 */
public class BdsRepository<ET, ID extends Serializable> extends QueryDslJpaRepository<ET, ID> implements
IBdsRepository<ET, ID> {

    /**
     * The same entity manager passed to the superclass; it is used directly for persist, merge,
     * flush and references.
     */
    private final EntityManager em;
    private final JpaEntityInformation<ET, ?> entityInformation;
    private final ValidationExceptionHandler exceptionHandler;

    public BdsRepository(final JpaEntityInformation<ET, ID> entityInformation,
            final EntityManager entityManager,
            final ValidationExceptionHandler exceptionHandler) {
        super(entityInformation, entityManager);
        this.em = entityManager;
        this.entityInformation = entityInformation;
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public <TT> TT getReference(final Class<TT> entityClass, final Serializable primaryKey) {
        // A null key yields null instead of a proxy, so optional references resolve without a
        // separate null check by the caller.
        if (primaryKey == null) {
            return null;
        }
        return em.getReference(entityClass, primaryKey);
    }

    @Override
    public <S extends ET> S create(S entity, ICrudChecker<ET> check) {

        // The checker runs before the id is read, so whatever id the entity holds after the check
        // is the one tested for existence.
        if (check != null) {
            check.checkCreate(entity);
        }

        // For a UUID entity whose id is unset this is null, so the existence check is skipped and
        // a new UUID is assigned afterwards.
        ID id = (ID) entityInformation.getId(entity);
        checkNotExists(id);
        if (entity instanceof EUuidIdBase) {
            // For entities with UUID ids, assign a new UUID if one hasn't been assigned. An entity that already has
            // an id keeps it.
            EUuidIdBase uuidIdEntity = (EUuidIdBase) entity;
            if (uuidIdEntity.getId() == null) {
                uuidIdEntity.setId(UUID.randomUUID());
            }
        }
        em.persist(entity);
        return entity;
    }

    @Override
    public <S extends ET> S update(S entity, ICrudChecker<ET> check) {
        ID id = (ID) entityInformation.getId(entity);
        // An update without an id cannot name an existing row. It fails as a validation error here
        // rather than letting merge insert a new row.
        if (id == null) {
            throw exceptionHandler.createValidationException(
                    ValidationMessages.VALIDATION_ENTITY_ID_NULL,
                    entityInformation.getEntityName(),
                    getIdAttributeName());
        }

        // Loads the stored version first so the checker can compare old and new values; a missing
        // row fails here.
        ET existing = checkExists(id);
        if (check != null) {
            check.checkUpdate(existing, entity);
        }
        // do a merge just in case the instance isn't managed. if we call persist,
        // our inferred semantics would be that we're inserting a new instance and
        // an error would occur if the instance was already managed.
        // Calling merge on a managed instance is no problem - the merge in that case means copy our
        // current instance into the persistent entity representation.
        return em.merge(entity);
    }

    private String getIdAttributeName() {
        return entityInformation.getIdAttribute().getName();
    }

    private void checkNotExists(ID id) {
        // A null id means no key has been given yet, so there is no row to look up.
        if (id != null) {
            ET existing = findOne(id);
            if (existing != null) {
                throw exceptionHandler.createValidationException(
                        ValidationMessages.VALIDATION_OBJECT_PREEXISTS,
                        entityInformation.getEntityName(),
                        getIdAttributeName(),
                        id);
            }
        }
    }

    private ET checkExists(ID id) {
        ET existing = findOne(id);
        if (existing == null) {
            throw exceptionHandler.createValidationException(
                    ValidationMessages.VALIDATION_OBJECT_DOES_NOT_EXIST,
                    entityInformation.getEntityName(),
                    getIdAttributeName(),
                    id);
        }
        return existing;
    }

    @Override
    public <S extends ET> S createAndFlush(S entity, ICrudChecker<ET> check) {
        // Flushing inside the call makes constraint violations surface here rather than at commit.
        S result = create(entity, check);
        em.flush();
        return result;
    }

    @Override
    public <S extends ET> S updateAndFlush(S entity, ICrudChecker<ET> check) {
        S result = update(entity, check);
        em.flush();
        return result;
    }

    @Override
    public ET delete(ID id, ICrudChecker<ET> check) {

        // A null id fails with IllegalArgumentException before any lookup.
        Assert.notNull(id, "The given id must not be null!");

        ET existing = checkExists(id);
        if (check != null) {
            check.checkDelete(existing);
        }
        // Removes the loaded entity through the inherited entity-based delete, not the id-based
        // one.
        delete(existing);
        return existing;
    }

    @Override
    public Page<ET> findAll(Predicate predicate, PageRequest pageRequest, String defaultSortProperty) {
        org.springframework.data.domain.PageRequest pr = BeanConverter.convertPageRequest(pageRequest,
                defaultSortProperty);
        // A null predicate falls back to the unfiltered paged query; results stay as entities.
        Page<ET> result = (predicate == null) ? findAll(pr) : findAll(predicate, pr);
        return result;
    }

}

package com.garnorio.core.jpa.repository;

import com.garnorio.core.page.PageRequest;
import com.mysema.query.types.Predicate;

import java.io.Serializable;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.springframework.data.domain.Page;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Extended repository interface that adds support for BDS-specific features such as:
 * <ul>
 * <li>Assigning UUID primary keys for EUuidIdBase entities if one hasn't been assigned (new entities are still allowed a
 * specific key, they will just be assigned a random key if one is not assigned explicitly)</li>
 * <li>Create, update and delete methods accept an optional checker that performs validation checks</li>
 * </ul>
 */
@NoRepositoryBean
public interface IJpaRepositoryExtension<T, ID extends Serializable> {

    <OtherT> OtherT getReference(Class<OtherT> entityClass, Serializable primaryKey);

    /**
     * @deprecated calling inherited save without specifying a validation checker is considered to be equivalent to not
     * performing validation checks, and is discouraged. Use create/update methods instead.
     */
    @Deprecated
    <S extends T> S save(S entity);

    /**
     * @deprecated calling inherited save without specifying a validation checker is considered to be equivalent to not
     * performing validation checks, and is discouraged. Use create/update methods instead.
     */
    @Deprecated
    <S extends T> Iterable<S> save(Iterable<S> entities);

    /**
     * @deprecated calling inherited save without specifying a validation checker is considered to be equivalent to not
     * performing validation checks, and is discouraged. Use create/update methods instead.
     */
    @Deprecated
    T saveAndFlush(T entity);

    /**
     * @deprecated calling inherited delete without specifying a validation checker is considered to be equivalent to not
     * performing validation checks, and is discouraged. Use delete method instead.
     */
    @Deprecated
    void delete(ID id);

    /**
     * @deprecated do not call inherited deleteInBatch, it does not perform any validation checks.
     */
    @Deprecated
    void deleteInBatch(Iterable<T> entities);

    /**
     * @deprecated do not call inherited deleteAllInBatch, it does not perform any validation checks.
     */
    @Deprecated
    void deleteAllInBatch();

    <S extends T> S create(@NotNull S entity, @Nullable ICrudChecker<T> check);

    <S extends T> S update(@NotNull S entity, @Nullable ICrudChecker<T> check);

    <S extends T> S createAndFlush(@NotNull S entity, @Nullable ICrudChecker<T> check);

    <S extends T> S updateAndFlush(@NotNull S entity, @Nullable ICrudChecker<T> check);

    /**
     * The id must be non-null. Fails with a validation exception if no entity has this id, and
     * returns the removed entity.
     */
    T delete(@NotNull ID id, @Nullable ICrudChecker<T> check);

    /**
     * A null predicate pages over all entities. defaultSortProperty is used when the request
     * itself gives no sort.
     */
    org.springframework.data.domain.Page<T> findAll(Predicate predicate, PageRequest pageRequest, String defaultSortProperty);

}

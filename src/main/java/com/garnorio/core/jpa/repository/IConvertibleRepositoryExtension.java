/*
 * Declares repository operations that take and return bean type T while persisting entity type ET,
 * which converts to T. Writes can run an optional ICrudChecker, and the flushing writes and delete
 * can also post an event built by an optional IEventFactory.
 */
package com.garnorio.core.jpa.repository;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.util.ConvertibleBean;
import com.google.common.base.Optional;
import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;

import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface IConvertibleRepositoryExtension<ET extends ConvertibleBean<T>, T, ID> {

    T createAndConvert(@NotNull T bean, @Nullable ICrudChecker<ET> check);

    T updateAndConvert(@NotNull T bean, @Nullable ICrudChecker<ET> check);

    T createAndFlushConvert(@NotNull T bean, @Nullable ICrudChecker<ET> check, @Nullable IEventFactory<T> eventFactory);

    T updateAndFlushConvert(@NotNull T bean, @Nullable ICrudChecker<ET> check, @Nullable IEventFactory<T> eventFactory);

    /**
     * Takes an id rather than a bean, and returns the removed record converted to T.
     */
    T deleteAndConvert(@NotNull ID id, @Nullable ICrudChecker<ET> check, @Nullable IEventFactory<T> eventFactory);

    Page<T> findAllAndConvert(Predicate predicate, PageRequest request, String defaultSortProperty);

    List<T> findAllAndConvert(Predicate predicate, OrderSpecifier<?>... orders);

    Optional<T> findOneAndConvert(ID id);

}

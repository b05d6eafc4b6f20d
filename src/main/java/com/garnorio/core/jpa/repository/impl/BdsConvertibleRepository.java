/*
 * Lets callers work in bean type T while the JPA layer stores entity type ET. An input bean is
 * turned into its entity by a ConversionService and passed through the base repository's checked
 * create, update or delete. The stored entity is then turned back into T by its own convert
 * method. The flushing writes and delete post an event to the event engine, built from the
 * converted result after the write, when a factory is given. Reads run the inherited queries and
 * hand the entity results to BeanConverter.
 */
package com.garnorio.core.jpa.repository.impl;

import com.garnorio.core.event.IEventEngine;
import com.garnorio.core.exception.BlackDuckServerException;
import com.garnorio.core.jpa.repository.IBdsConvertibleRepository;
import com.garnorio.core.jpa.repository.ICrudChecker;
import com.garnorio.core.jpa.repository.IEventFactory;
import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.util.BeanConverter;
import com.garnorio.core.util.ConvertibleBean;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;
import com.google.common.base.Optional;
import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.core.convert.ConversionException;
import org.springframework.core.convert.ConversionService;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;

public class BdsConvertibleRepository<ET extends ConvertibleBean<T>, T, ID extends Serializable> extends
BdsRepository<ET, ID> implements IBdsConvertibleRepository<ET, T, ID> {

    /**
     * Kept here as well because the base class holds its copy privately; it supplies the target
     * entity class for conversion.
     */
    private final JpaEntityInformation<ET, ID> entityInformation;
    private final ConversionService conversionService;
    private final IEventEngine eventEngine;

    public BdsConvertibleRepository(final JpaEntityInformation<ET, ID> entityInformation,
            final EntityManager entityManager,
            final ValidationExceptionHandler exceptionHandler,
            final ConversionService conversionService,
            final IEventEngine eventEngine) {
        super(entityInformation, entityManager, exceptionHandler);
        this.entityInformation = entityInformation;
        this.conversionService = conversionService;
        this.eventEngine = eventEngine;
    }

    private Class<ET> getDomainClass() {
        return entityInformation.getJavaType();
    }

    /**
     * Turns a bean into its entity class through the conversion service. A ConversionException is
     * wrapped, with the original kept as the cause, so callers see a single server exception type.
     */
    private ET convert(T bean) {
        try {
            return conversionService.convert(bean, getDomainClass());
        } catch (ConversionException ce) {
            throw new BlackDuckServerException(String
                    .format("Can not convert '%s' into an instance of target '%s'. This violates the programming model. The target class should have a static valueOf method or constructor.",
                            bean,
                            getDomainClass()),
                    ce);
        }
    }

    @Override
    public T createAndConvert(T bean, ICrudChecker<ET> check) {
        // Converts before create so the checker sees the entity. The entity's own conversion is
        // returned, so an id assigned during create, such as a fresh UUID, appears in the result.
        return create(convert(bean), check).convert();
    }

    @Override
    public T updateAndConvert(T bean, ICrudChecker<ET> check) {
        return update(convert(bean), check).convert();
    }

    @Override
    public T createAndFlushConvert(T bean, ICrudChecker<ET> check, IEventFactory<T> eventFactory) {
        // The event is built from the flushed, converted result, so it reflects values written
        // during persist; with a null factory, no event is posted.
        T result = createAndFlush(convert(bean), check).convert();
        if (eventFactory != null) {
            eventEngine.post(eventFactory.createEvent(result));
        }
        return result;
    }

    @Override
    public T updateAndFlushConvert(T bean, ICrudChecker<ET> check, IEventFactory<T> eventFactory) {
        T result = updateAndFlush(convert(bean), check).convert();
        if (eventFactory != null) {
            eventEngine.post(eventFactory.createEvent(result));
        }
        return result;
    }

    @Override
    public T deleteAndConvert(ID id, ICrudChecker<ET> check, IEventFactory<T> eventFactory) {
        // delete returns the entity as it was loaded before removal, so both the event and the
        // return value describe the removed record.
        T bean = delete(id, check).convert();
        if (eventFactory != null) {
            eventEngine.post(eventFactory.createEvent(bean));
        }
        return bean;
    }

    @Override
    public Page<T> findAllAndConvert(Predicate predicate, PageRequest pageRequest, String defaultSortProperty) {

        org.springframework.data.domain.PageRequest pr = BeanConverter.convertPageRequest(pageRequest,
                defaultSortProperty);
        // A null predicate falls back to the unfiltered paged query.
        org.springframework.data.domain.Page<ET> result = (predicate == null) ? findAll(pr) : findAll(
                predicate,
                pr);

        Page<T> page = BeanConverter.convertPage(result);
        return page;
    }

    @Override
    public Optional<T> findOneAndConvert(ID id) {
        // An unknown id makes findOne return null, which is handed to BeanConverter to build the
        // Optional.
        ET result = findOne(id);
        return BeanConverter.convertOptional(result);
    }

    @Override
    public List<T> findAllAndConvert(Predicate predicate, OrderSpecifier<?>... orders) {
        List<ET> result = findAll(predicate, orders);
        return BeanConverter.convertList(result);
    }

}

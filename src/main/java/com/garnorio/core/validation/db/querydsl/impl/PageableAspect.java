/*
 * Converts sort-related failures from repository calls into validation errors, as around advice
 * that is woven into four repository types. The advice lets every call proceed and intercepts only
 * InvalidDataAccessApiUsageException and PropertyReferenceException. On such a failure,
 * convertException scans the call's arguments, first for a Spring Pageable and then for a
 * PageRequest, and reads one sort field from whichever supplies it. If neither argument names a
 * sort field, the original exception propagates unchanged.
 */
package com.garnorio.core.validation.db.querydsl.impl;

import com.garnorio.core.page.PageMessages;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.validation.ValidationException;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;

import java.util.Iterator;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mapping.PropertyReferenceException;

/**
 * Catches exceptions thrown by repository methods and looks for an org.springframework.data.domain.Pageable or a
 * PageRequest among the method arguments. If one is found that names a sort field, the exception is converted into
 * a {@link ValidationException} reporting an invalid order field; otherwise the original exception is rethrown.
 */
@Aspect
public class PageableAspect {
    /**
     * Builds every converted exception; both conversion branches share it.
     */
    private final ValidationExceptionHandler handler;

    /**
     * @param handler
     *            The handler used to create the validation exceptions.
     */
    public PageableAspect(final ValidationExceptionHandler handler) {
        this.handler = handler;
    }

    /**
     * The QueryDslPredicateExecutor methods
     * 
     */
    @Pointcut("execution(* org.springframework.data.querydsl.QueryDslPredicateExecutor.*(..))")
    public void queryDslPredicateExecutor() {
    }

    /**
     * The IJpaRepositoryExtension methods
     * 
     */
    @Pointcut("execution(* com.garnorio.core.jpa.repository.IJpaRepositoryExtension.*(..))")
    public void jpaRepositoryExtension() {
    }

    /**
     * The IConvertibleRepositoryExtension methods
     * 
     */
    @Pointcut("execution(* com.garnorio.core.jpa.repository.IConvertibleRepositoryExtension.*(..))")
    public void convertibleRepositoryExtension() {
    }

    /**
     * The JpaRepository methods
     * 
     */
    @Pointcut("execution(* org.springframework.data.jpa.repository.JpaRepository.*(..))")
    public void jpaRepository() {
    }

    /**
     * The pointcut expression is the union of the four named pointcuts, so one advice method
     * covers them all.
     */
    @Around("queryDslPredicateExecutor() || jpaRepository() || jpaRepositoryExtension() || convertibleRepositoryExtension()")
    public Object catchExceptions(final ProceedingJoinPoint joinPoint) throws Throwable {
        try {
            return joinPoint.proceed();
        } catch (final InvalidDataAccessApiUsageException | PropertyReferenceException e) {
            // Any other exception type skips this block and reaches the caller untouched.
            final ValidationException converted = convertException(e, joinPoint);
            if (converted != null) {
                throw converted;
            }
            // A null conversion means no sort field could be identified, so the caller still sees
            // the original data-access exception.
            throw e;
        }
    }

    /**
     * Returns the first argument that is a Pageable, or null when there is none, including for
     * calls with no arguments.
     */
    private Pageable findPageable(final ProceedingJoinPoint joinPoint) {
        for (final Object arg : joinPoint.getArgs()) {
            if (arg instanceof Pageable) {
                return (Pageable) arg;
            }
        }
        return null;
    }

    /**
     * Mirrors findPageable for the core PageRequest type: the first match wins, and null means
     * absent.
     */
    private PageRequest findPageRequest(final ProceedingJoinPoint joinPoint) {
        for (final Object arg : joinPoint.getArgs()) {
            if (arg instanceof PageRequest) {
                return (PageRequest) arg;
            }
        }
        return null;
    }

    /**
     * Returns the property of the first sort order, or null if there is none.
     */
    private String findFieldName(final Pageable pageable) {
        final Sort sort = pageable.getSort();
        if (sort == null) {
            return null;
        }
        // Only the first order is inspected: for a sort on "name" then "id", "name" is reported
        // even when "id" caused the failure.
        final Iterator<Sort.Order> iterator = sort.iterator();
        if (iterator == null) {
            return null;
        }
        if (iterator.hasNext()) {
            final Sort.Order next = iterator.next();
            if (next != null) {
                return next.getProperty();
            }
        }
        return null;
    }

    private ValidationException convertException(final RuntimeException e, final ProceedingJoinPoint joinPoint) {
        // Pageable takes precedence; if it has no sort order, the PageRequest lookup below still
        // runs.
        final Pageable pageable = findPageable(joinPoint);
        if (pageable != null) {
            final String fieldName = findFieldName(pageable);
            if (fieldName != null) {
                // The message arguments are the simple name of PageRequest, the literal
                // "sortField" and the offending field, even when the field came from a Spring
                // Pageable. The original exception is passed as well.
                return handler.createValidationException(e, PageMessages.PAGEREQUEST_ORDERFIELD_INVALID, PageRequest.class
                        .getSimpleName(), "sortField", fieldName);
            }
        }

        final PageRequest request = findPageRequest(joinPoint);
        if (request != null) {
            final String fieldName = request.getSortField();
            if (fieldName != null) {
                return handler.createValidationException(e, PageMessages.PAGEREQUEST_ORDERFIELD_INVALID, PageRequest.class
                        .getSimpleName(), "sortField", fieldName);
            }
        }

        // Null tells catchExceptions to rethrow the original exception.
        return null;
    }
}

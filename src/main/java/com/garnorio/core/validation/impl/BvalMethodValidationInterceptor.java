/*
 * Wraps a method call with Bean Validation. The arguments are checked before the call proceeds,
 * and the returned value is checked after it. Both checks use the validation groups named by a
 * Validated annotation on the target's class. A parameter violation throws before the target runs.
 * A return value violation throws only after the target has run, so any effects of the call
 * remain.
 */
package com.garnorio.core.validation.impl;

import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.validation.annotation.Validated;

public class BvalMethodValidationInterceptor implements MethodInterceptor {

    private final BValMethodValidator methodValidator;

    public BvalMethodValidationInterceptor(final ValidatorFactory validatorFactory,
	    final ValidationExceptionHandler validationExceptionHandler) {
	this(validatorFactory.getValidator(), validationExceptionHandler);
    }

    public BvalMethodValidationInterceptor(final Validator validator, final ValidationExceptionHandler validationExceptionHandler) {
	this.methodValidator = new BValMethodValidator(validator, validationExceptionHandler);
    }

    @Override
    public Object invoke(final MethodInvocation invocation) throws Throwable {
	final Class<?>[] groups = determineValidationGroups(invocation);
	this.methodValidator.validateParameters(invocation.getThis(), invocation.getMethod(), invocation.getArguments(), groups);
	final Object returnValue = invocation.proceed();
	this.methodValidator.validateReturnedValue(invocation.getThis(), invocation.getMethod(), returnValue, groups);
	return returnValue;
    }

    private Class<?>[] determineValidationGroups(final MethodInvocation invocation) {
	// Spring's findAnnotation also searches interfaces and superclasses, but only the class level
	// is consulted here, not the invoked method. With no annotation, the empty array selects the
	// Default group.
	final Validated valid = AnnotationUtils.findAnnotation(invocation.getThis().getClass(), Validated.class);
	return valid != null ? valid.value() : new Class[0];
    }

}

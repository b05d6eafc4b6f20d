/*
 * Wraps an intercepted method call in Bean Validation checks, using groups taken from the target
 * object's class. Arguments are checked before the call proceeds, so a violation there stops the
 * target from running. The returned value is checked after the call, so a violation there throws
 * once the target has already run, and its result is discarded. Constraints are looked up on the
 * class that declares the invoked method.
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

    public BvalMethodValidationInterceptor(ValidatorFactory validatorFactory,
            ValidationExceptionHandler validationExceptionHandler) {
        this(validatorFactory.getValidator(), validationExceptionHandler);
    }

    public BvalMethodValidationInterceptor(Validator validator, ValidationExceptionHandler validationExceptionHandler) {
        this.methodValidator = new BValMethodValidator(validator, validationExceptionHandler);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Class<?>[] groups = determineValidationGroups(invocation);

        // Standard programmatic validation of parameters for methods
        methodValidator.validateParameters(invocation.getMethod().getDeclaringClass(), invocation.getMethod(),
                invocation.getArguments(), groups);

        // Invoke method
        Object returnValue = invocation.proceed();

        // Standard programmatic validation of the return value of a method
        methodValidator.validateReturnedValue(invocation.getMethod().getDeclaringClass(), invocation.getMethod(),
                returnValue,
                groups);

        // Reached only when both checks passed; the value is returned unchanged.
        return returnValue;
    }

    @SuppressWarnings("rawtypes")
    private Class<?>[] determineValidationGroups(MethodInvocation invocation) {
        // Looks on the runtime class of the target, not the declaring class, using Spring's
        // AnnotationUtils, which also searches superclasses and interfaces. With no @Validated
        // found, an empty array is passed, which Bean Validation treats as the Default group.
        Validated validatedAnn = AnnotationUtils.findAnnotation(invocation.getThis().getClass(), Validated.class);
        return validatedAnn != null ? validatedAnn.value() : new Class<?>[0];
    }

}

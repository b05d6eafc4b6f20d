/*
 * Extends the object and property checks with method parameter and return value checks. These go
 * through the ExecutableValidator unwrapped from the same Validator. Any violation is converted by
 * the base class and thrown, so both methods return normally only when the values are valid. The
 * factory constructor just takes the factory's validator and delegates to the other constructor.
 */
package com.garnorio.core.validation.impl;

import java.lang.reflect.Method;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.validation.executable.ExecutableValidator;

public class BValMethodValidator extends BValValidator {
    private final ExecutableValidator methodValidator;

    public BValMethodValidator(final ValidatorFactory validatorFactory, final ValidationExceptionHandler validationExceptionHandler) {
	this(validatorFactory.getValidator(), validationExceptionHandler);
    }

    public BValMethodValidator(final Validator validator, final ValidationExceptionHandler validationExceptionHandler) {
	super(validator, validationExceptionHandler);
	// Under the Bean Validation API, unwrap throws a ValidationException if the provider cannot
	// supply an ExecutableValidator, so construction fails early in that case.
	this.methodValidator = validator.unwrap(ExecutableValidator.class);
    }

    /**
     * An empty groups array means the Default group, as the Bean Validation API specifies.
     */
    public <T> void validateParameters(final T object, final Method method, final Object[] parameterValues, final Class<?>... groups) {
	final Set<ConstraintViolation<T>> constraintViolationSet = this.methodValidator.validateParameters(object, method, parameterValues,
		groups);
	if (!constraintViolationSet.isEmpty()) {
	    throw createValidationException(constraintViolationSet);
	}
    }

    public <T> void validateReturnedValue(final T object, final Method method, final Object returnedValue, final Class<?>... groups) {
	final Set<ConstraintViolation<T>> constraintViolationSet = this.methodValidator.validateReturnValue(object, method, returnedValue,
		groups);
	if (!constraintViolationSet.isEmpty()) {
	    throw createValidationException(constraintViolationSet);
	}
    }
}

/*
 * Runs a Bean Validation Validator over a whole object or a single property. Any violation is
 * turned into a ValidationException by the base class, and in dry-run property checks that
 * exception is returned instead of thrown.
 */
package com.garnorio.core.validation.impl;

import com.garnorio.core.validation.ValidationException;

import java.util.Optional;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

public class BValValidator extends AbstractBValValidator {
    private final Validator validator;

    public BValValidator(final Validator validator, final ValidationExceptionHandler validationExceptionHandler) {
	super(validationExceptionHandler);
	this.validator = validator;
    }

    /**
     * With isDryRun true the Optional holds the exception when there are violations. With isDryRun
     * false, violations throw, so a returned Optional is then always empty.
     */
    public <T> Optional<ValidationException> validateProperty(final T object, final String propertyName, final boolean isDryRun) {
	ValidationException ve = null;
	final Set<ConstraintViolation<T>> constraintViolationSet = this.validator.validateProperty(object, propertyName);
	if (!constraintViolationSet.isEmpty()) {
	    ve = createValidationException(constraintViolationSet);
	    if (!isDryRun) {
		throw ve;
	    }
	}
	return Optional.ofNullable(ve);
    }

    public <T> void validate(final T object) {
	final Set<ConstraintViolation<T>> constraintViolationSet = this.validator.validate(object);
	if (!constraintViolationSet.isEmpty()) {
	    throw createValidationException(constraintViolationSet);
	}
    }
}

/*
 * Validates whole objects or single properties with a Bean Validation Validator. Violations are
 * reported through the inherited conversion into a ValidationException, and both methods check
 * only the Default group.
 */
package com.garnorio.core.validation.impl;

import com.garnorio.core.validation.ValidationException;
import com.google.common.base.Optional;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

public class BValValidator extends AbstractBValValidator {
    private final Validator validator;

    public BValValidator(Validator validator, ValidationExceptionHandler validationExceptionHandler) {
        super(validationExceptionHandler);

        this.validator = validator;
    }

    public <T> Optional<ValidationException> validateProperty(T object, String propertyName, boolean isDryRun) {
        ValidationException ve = null;

        Set<ConstraintViolation<T>> constraintViolationSet;
        // An empty groups array selects the Default group.
        constraintViolationSet = validator.validateProperty(object, propertyName, new Class<?>[0]);

        if (!constraintViolationSet.isEmpty()) {
            ve = createValidationException(constraintViolationSet);
            // In a dry run the exception is returned inside the Optional instead of thrown; with
            // no violations the Optional is absent in either mode.
            if (!isDryRun) {
                throw ve;
            }
        }
        return Optional.fromNullable(ve);
    }

    public <T> void validate(T object) {
        Set<ConstraintViolation<T>> constraintViolationSet = validator.validate(object, new Class<?>[0]);
        if (!constraintViolationSet.isEmpty()) {
            throw createValidationException(constraintViolationSet);
        }
    }
}

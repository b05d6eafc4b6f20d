/*
 * Validates method arguments and return values against their declared constraints, and throws a
 * ValidationException when any constraint fails. It reuses the parent class's conversion of
 * violations and adds a BVal MethodValidator obtained from the same Validator. Both checks use the
 * groups the caller passes.
 */
package com.garnorio.core.validation.impl;

import java.lang.reflect.Method;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.bval.jsr303.extensions.MethodValidator;

public class BValMethodValidator extends BValValidator {
    private final MethodValidator methodValidator;

    public BValMethodValidator(ValidatorFactory validatorFactory,
            ValidationExceptionHandler validationExceptionHandler) {
        this(validatorFactory.getValidator(), validationExceptionHandler);
    }

    public BValMethodValidator(Validator validator, ValidationExceptionHandler validationExceptionHandler) {
        super(validator, validationExceptionHandler);
        // The Validator must come from a BVal provider that can unwrap to its MethodValidator
        // extension, or construction fails.
        this.methodValidator = validator.unwrap(MethodValidator.class);
    }

    public <T> void validateParameters(Class<T> clazz, Method method, Object[] parameterValues, Class<?>... groups) {
        Set<ConstraintViolation<T>> constraintViolationSet;
        constraintViolationSet = methodValidator.validateParameters(clazz, method, parameterValues, groups);
        // An empty set means every constraint held and the method returns normally; otherwise all
        // violations go into one exception.
        if (!constraintViolationSet.isEmpty()) {
            throw createValidationException(constraintViolationSet);
        }
    }

    public <T> void validateReturnedValue(Class<T> clazz, Method method, Object returnedValue, Class<?>... groups) {
        Set<ConstraintViolation<T>> constraintViolationSet;
        constraintViolationSet = methodValidator.validateReturnedValue(clazz, method, returnedValue, groups);
        if (!constraintViolationSet.isEmpty()) {
            throw createValidationException(constraintViolationSet);
        }
    }
}

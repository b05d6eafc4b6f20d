/*
 * Fails an iterable that contains any null element, while a null iterable itself is valid.
 */
package com.garnorio.core.validation.constraint;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class NoNullElementValidator implements ConstraintValidator<NoNullElement, Iterable<?>> {

    @Override
    public void initialize(NoNullElement constraintAnnotation) {
        // noop
    }

    @Override
    public boolean isValid(Iterable<?> value, ConstraintValidatorContext context) {

        if (value == null) {
            return true;
        }

        // Returns at the first null element found, so an empty iterable passes.
        for (Object object : value) {
            if (object == null) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Checks that the annotated value's entity type is one of the names listed in the annotation.
 * Iterables, arrays and Optional are unwrapped, and each non-null element is checked on its own.
 * For each element, getValidator gets a checker for its runtime class from
 * EntityTypeInValidatorFactory and gives it the type set. The first failing element returns false.
 */
package com.garnorio.core.validation.constraint.entityexist;

import com.garnorio.core.validation.constraint.EntityTypeIn;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * The adapter to dispatch to subclasses of ConstraintValidateable to validate
 * the @EntityTypeIn annotated fields.
 *
 */
public class EntityTypeInValidator implements ConstraintValidator<EntityTypeIn, Object> {

    private Set<String> types;

    @Override
    public void initialize(EntityTypeIn constraintAnnotation) {
        // Duplicate names in the annotation collapse into one entry.
        types = Sets.newHashSet(constraintAnnotation.types());
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        // Null passes; a null check is left to other constraints.
        if (value == null) {
            return true; // leave it to @NotNull if null is invalid
        }
        if (value instanceof Iterable) {
            for (Object k : (Iterable<Object>) value) {
                if (k == null) {
                    continue;
                }
                // null stands in for the registry, because type checks compare names only and make
                // no lookup.
                boolean isValid = getValidator(k.getClass()).isValid(k, null, context);
                if (!isValid) {
                    return isValid;
                }
            }
        } else if (value instanceof Object[]) {
            for (Object k : (Object[]) value) {
                if (k == null) {
                    continue;
                }
                boolean isValid = getValidator(k.getClass()).isValid(k, null, context);
                if (!isValid) {
                    return isValid;
                }
            }
        } else if (value instanceof Optional) {
            Optional<?> optional = (Optional<?>) value;
            // An empty Optional passes, just like a null value.
            if (!optional.isPresent()) {
                return true;
            }
            return getValidator(optional.get().getClass()).isValid(optional.get(), null, context);
        } else {
            // A value of an unhandled class gets the factory's default checker, which always
            // passes.
            return getValidator(value.getClass()).isValid(value, null, context);
        }
        return true;
    }

    /**
     * Each call passes the same set to the checker, so the per-type checkers share this
     * validator's set.
     */
    private ConstraintValidateable<Set<String>> getValidator(Class<?> clazz) {
        ConstraintValidateable<Set<String>> validator = EntityTypeInValidatorFactory.getValidator(clazz);
        if (validator != null) {
            validator.initialize(types);
            return validator;
        }
        return null;
    }
}

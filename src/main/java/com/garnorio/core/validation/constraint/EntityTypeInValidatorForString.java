/*
 * Validates a string that holds an entity type name directly against the types in the EntityTypeIn
 * annotation.
 */
package com.garnorio.core.validation.constraint;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class EntityTypeInValidatorForString implements ConstraintValidator<EntityTypeIn, String> {

    private Set<String> types;

    @Override
    public void initialize(EntityTypeIn constraintAnnotation) {
        this.types = Sets.newHashSet(constraintAnnotation.types());
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Null is valid, and otherwise the string must equal a listed type exactly.
        return value == null ? true : types.contains(value);
    }
}

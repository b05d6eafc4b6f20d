/*
 * Accepts a single entity key when it is null or when its entity type is one of the types listed
 * in the EntityTypeIn annotation.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.entitykey.api.EntityKey;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class EntityTypeInValidatorForEntityKey implements ConstraintValidator<EntityTypeIn, EntityKey> {

    private Set<String> types;

    @Override
    public void initialize(EntityTypeIn constraintAnnotation) {
        this.types = Sets.newHashSet(constraintAnnotation.types());
    }

    @Override
    public boolean isValid(EntityKey value, ConstraintValidatorContext context) {
        // Matching uses exact String equality in the set, so "a" does not match a listed "A".
        return value == null ? true : types.contains(value.getEntityType());
    }
}

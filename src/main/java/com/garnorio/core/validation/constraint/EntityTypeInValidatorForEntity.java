/*
 * Checks that an entity's type string is one of the types listed on the EntityTypeIn annotation. A
 * null entity passes.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.entitykey.api.IEntity;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class EntityTypeInValidatorForEntity implements ConstraintValidator<EntityTypeIn, IEntity> {
    private Set<String> types;

    @Override
    public void initialize(final EntityTypeIn constraintAnnotation) {
        // Copies the allowed types into a hash set once, so each check is a single exact,
        // case-sensitive lookup; duplicate entries in the annotation are harmless.
        types = Sets.newHashSet(constraintAnnotation.types());
    }

    @Override
    public boolean isValid(final IEntity value, final ConstraintValidatorContext context) {
        return value == null ? true : types.contains(value.getEntityType());
    }
}

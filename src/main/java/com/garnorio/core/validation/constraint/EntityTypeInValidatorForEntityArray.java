/*
 * Checks that every non-null entity in an array has an entity type listed in the EntityTypeIn
 * annotation, while a null array or null elements pass.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.entitykey.api.IEntity;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class EntityTypeInValidatorForEntityArray implements ConstraintValidator<EntityTypeIn, IEntity[]> {

    private Set<String> types;

    @Override
    public void initialize(EntityTypeIn constraintAnnotation) {
        // The annotation's types are put into a hash set once per validator, so each element check
        // is a set lookup.
        this.types = Sets.newHashSet(constraintAnnotation.types());
    }

    @Override
    public boolean isValid(IEntity[] values, ConstraintValidatorContext context) {
        if (values == null) {
            return true;
        }

        for (IEntity k : values) {
            if (k == null) {
                continue;
            }
            // The first entity with an unlisted type fails the whole array, e.g. types {"A"} with
            // entities of types A then B gives false.
            if (!types.contains(k.getEntityType())) {
                return false;
            }
        }
        return true;
    }
}

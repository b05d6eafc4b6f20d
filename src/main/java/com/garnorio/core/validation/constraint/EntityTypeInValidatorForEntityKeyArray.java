/*
 * Checks that every non-null entity key in an array has an entity type from the EntityTypeIn
 * annotation, treating a null array as valid.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.entitykey.api.EntityKey;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class EntityTypeInValidatorForEntityKeyArray implements ConstraintValidator<EntityTypeIn, EntityKey[]> {

    private Set<String> types;

    @Override
    public void initialize(EntityTypeIn constraintAnnotation) {
        this.types = Sets.newHashSet(constraintAnnotation.types());
    }

    @Override
    public boolean isValid(EntityKey[] values, ConstraintValidatorContext context) {
        if (values == null) {
            return true;
        }

        // Null keys are skipped rather than failed, and the loop returns false at the first
        // unlisted type, e.g. types {"X"} with keys of types X, null, Y gives false.
        for (EntityKey k : values) {
            if (k == null) {
                continue;
            }
            if (!types.contains(k.getEntityType())) {
                return false;
            }
        }
        return true;
    }
}

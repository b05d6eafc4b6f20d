/*
 * Checks that each non-null entity in an iterable has an entity type named in the EntityTypeIn
 * annotation, accepting a null iterable and skipping null elements.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.entitykey.api.IEntity;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class EntityTypeInValidatorForEntityIterable implements ConstraintValidator<EntityTypeIn, Iterable<? extends IEntity>> {

    private Set<String> types;

    @Override
    public void initialize(EntityTypeIn constraintAnnotation) {
        // Built once from the annotation's types, so each check during validation is a hash-set
        // membership test.
        types = Sets.newHashSet(constraintAnnotation.types());
    }

    @Override
    public boolean isValid(Iterable<? extends IEntity> values, ConstraintValidatorContext context) {
        if (values == null) {
            return true;
        }

        // Iteration stops at the first entity whose type is not in the set, and an empty iterable
        // is valid.
        for (IEntity k : values) {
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

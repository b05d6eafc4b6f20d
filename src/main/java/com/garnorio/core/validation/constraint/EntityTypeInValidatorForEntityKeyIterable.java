/*
 * Bean Validation check that an iterable of entity keys uses only the entity types listed on the
 * EntityTypeIn annotation; initialize must run first to fill the allowed set that isValid reads.
 * Null iterables and null keys pass.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.entitykey.api.EntityKey;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Iterable variant of the key check. Validation stops at the first key whose type is outside the
 * allowed set.
 */
public class EntityTypeInValidatorForEntityKeyIterable implements ConstraintValidator<EntityTypeIn, Iterable<EntityKey>> {

    private Set<String> types;

    @Override
    public void initialize(EntityTypeIn constraintAnnotation) {
        // Copied into a hash set so each lookup is constant time.
        this.types = Sets.newHashSet(constraintAnnotation.types());
    }

    @Override
    public boolean isValid(Iterable<EntityKey> values, ConstraintValidatorContext context) {
        if (values == null) {
            return true;
        }

        for (EntityKey k : values) {
            if (k == null) {
                // Null keys are skipped, so a list holding only nulls passes.
                continue;
            }
            // With allowed types {"A","B"}, keys typed A then C fail at C.
            if (!types.contains(k.getEntityType())) {
                return false;
            }
        }
        return true;
    }
}

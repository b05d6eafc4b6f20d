/*
 * EntityExists check for an array of EntityKey values. A null or empty array passes. Each key goes
 * straight to the registry, which is looked up in order, and the first key it does not report as
 * existing fails the whole array.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

public class EntityExistsValidatorForEntityKeyArray implements ConstraintValidator<EntityExists, EntityKey[]> {
    @Autowired
    private IEntityTypeRegistry entityTypeRegistry;

    @Override
    public void initialize(final EntityExists constraintAnnotation) {
    }

    @Override
    public boolean isValid(final EntityKey[] values, final ConstraintValidatorContext context) {
        if (values == null) {
            return true;
        }

        for (final EntityKey k : values) {
            if (!entityTypeRegistry.exists(k)) {
                return false;
            }
        }

        return true;
    }
}

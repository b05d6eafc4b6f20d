/*
 * EntityExists check for an iterable of EntityKey values. A null or empty iterable passes. It
 * looks up each key in order and fails at the first one the registry does not report as existing.
 * Keys are not checked for a missing id or type before the lookup.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

public class EntityExistsValidatorForEntityKeyIterable implements ConstraintValidator<EntityExists, Iterable<? extends EntityKey>> {
    @Autowired
    private IEntityTypeRegistry entityTypeRegistry;

    @Override
    public void initialize(final EntityExists constraintAnnotation) {
    }

    @Override
    public boolean isValid(final Iterable<? extends EntityKey> value, final ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }

        for (final EntityKey k : value) {
            if (!entityTypeRegistry.exists(k)) {
                return false;
            }
        }

        return true;
    }
}

/*
 * EntityExists check for any iterable of entities, run against an entity type registry injected by
 * Spring. A null or empty iterable passes. It walks the iterable once and fails at the first
 * entity whose derived key the registry does not report as existing. It does no separate check for
 * a missing id or type.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

public class EntityExistsValidatorForEntityIterable implements ConstraintValidator<EntityExists, Iterable<? extends IEntity>> {
    @Autowired
    private IEntityTypeRegistry entityTypeRegistry;

    @Override
    public void initialize(final EntityExists constraintAnnotation) {
    }

    @Override
    public boolean isValid(final Iterable<? extends IEntity> value, final ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }

        for (final IEntity k : value) {
            if (!entityTypeRegistry.exists(EntityKey.entityKey(k))) {
                return false;
            }
        }

        return true;
    }
}

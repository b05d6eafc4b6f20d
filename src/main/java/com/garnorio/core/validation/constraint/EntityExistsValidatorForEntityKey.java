/*
 * EntityExists check for a single EntityKey. A null key passes. A key that lacks an entity id or
 * type fails straight away, with no registry lookup. Otherwise the result is whether the registry
 * reports the key as existing.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

public class EntityExistsValidatorForEntityKey implements ConstraintValidator<EntityExists, EntityKey> {
    @Autowired
    private IEntityTypeRegistry entityTypeRegistry;

    @Override
    public void initialize(final EntityExists constraintAnnotation) {
    }

    @Override
    public boolean isValid(final EntityKey value, final ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }

        if (value.getEntityId() == null || value.getEntityType() == null) {
            return false;
        }

        return entityTypeRegistry.exists(value);
    }
}

/*
 * EntityExists check for a single entity, run against an entity type registry injected by Spring.
 * A null entity passes. An entity with no id or no type fails without asking the registry.
 * Otherwise its key must exist in the registry.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

public class EntityExistsValidatorForEntity implements ConstraintValidator<EntityExists, IEntity> {
    /**
     * Filled in by Spring autowiring; the validator must be created by a Spring-aware validator
     * factory, or this stays null.
     */
    @Autowired
    private IEntityTypeRegistry entityTypeRegistry;

    @Override
    public void initialize(final EntityExists constraintAnnotation) {
    }

    @Override
    public boolean isValid(final IEntity value, final ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }

        if (value.getId() == null || value.getEntityType() == null) {
            return false;
        }

        return entityTypeRegistry.exists(EntityKey.entityKey(value));
    }
}

/*
 * EntityExists check for an iterable of UUIDs that all share the annotation's entityType. The
 * registry is either autowired by Spring or passed to the one-argument constructor for use outside
 * Spring. Either way initialize() must still run to set the type. A null or empty iterable passes.
 * Otherwise the check fails at the first id whose key the registry does not report as existing.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import java.util.UUID;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

public class EntityExistsValidatorForUUIDIterable implements ConstraintValidator<EntityExists, Iterable<UUID>> {
    private String entityType;

    @Autowired
    private IEntityTypeRegistry entityTypeRegistry;

    public EntityExistsValidatorForUUIDIterable() {
    }

    /**
     * Constructor for manually injecting the entity type registry.
     */
    public EntityExistsValidatorForUUIDIterable(final IEntityTypeRegistry entityTypeRegistry) {
        this.entityTypeRegistry = entityTypeRegistry;
    }

    @Override
    public void initialize(final EntityExists constraintAnnotation) {
        // Sets the one type used for every id; nothing else sets entityType, so using only the
        // manual constructor leaves it null.
        this.entityType = constraintAnnotation.entityType();
    }

    @Override
    public boolean isValid(final Iterable<UUID> values, final ConstraintValidatorContext context) {
        if (values == null) {
            return true;
        }

        for (final UUID v : values) {
            if (!entityTypeRegistry.exists(EntityKey.entityKey(entityType, v))) {
                return false;
            }
        }

        return true;
    }
}

/*
 * EntityExists check for an array of UUIDs that all share the annotation's entityType, which is
 * read once in initialize(). A null or empty array passes. Each id is paired with that type and
 * looked up in order, and the first one the registry does not report as existing fails the array.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import java.util.UUID;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

public class EntityExistsValidatorForUUIDArray implements ConstraintValidator<EntityExists, UUID[]> {
    private String entityType;

    @Autowired
    private IEntityTypeRegistry entityTypeRegistry;

    @Override
    public void initialize(final EntityExists constraintAnnotation) {
        entityType = constraintAnnotation.entityType();
    }

    @Override
    public boolean isValid(final UUID[] values, final ConstraintValidatorContext context) {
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

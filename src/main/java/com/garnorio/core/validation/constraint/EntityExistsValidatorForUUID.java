/*
 * EntityExists check for a bare UUID. The entity type comes from the annotation's entityType, read
 * in initialize(). It is paired with the UUID to build the key looked up in the registry. A null
 * UUID passes.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import java.util.UUID;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

public class EntityExistsValidatorForUUID implements ConstraintValidator<EntityExists, UUID> {
    private String entityType;

    @Autowired
    private IEntityTypeRegistry entityTypeRegistry;

    @Override
    public void initialize(final EntityExists constraintAnnotation) {
        // Must run before isValid, since a null type here would build keys with no entity type.
        entityType = constraintAnnotation.entityType();
    }

    @Override
    public boolean isValid(final UUID value, final ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }

        return entityTypeRegistry.exists(EntityKey.entityKey(entityType, value));
    }
}

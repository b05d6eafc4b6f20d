/*
 * Checks a bare UUID by pairing it with the annotation's entity type and asking the registry
 * whether that key exists.
 */
package com.garnorio.core.validation.constraint.entityexist;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import java.util.UUID;

import javax.validation.ConstraintValidatorContext;

public class EntityExistsValidatorForUUID implements ConstraintValidateable<String> {

    private String entityType;

    @Override
    public void initialize(String annotation) {
        // Set by EntityExistsValidator.getValidator before every isValid call; without it the key
        // would be built with a null type.
        entityType = annotation;
    }

    @Override
    public boolean isValid(Object value, IEntityTypeRegistry entityTypeRegistry, ConstraintValidatorContext context) {
        return entityTypeRegistry.exists(EntityKey.entityKey(entityType, (UUID) value));
    }
}

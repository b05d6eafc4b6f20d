/*
 * Checks that an EntityKey with both parts set exists in the registry.
 */
package com.garnorio.core.validation.constraint.entityexist;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import javax.validation.ConstraintValidatorContext;

public class EntityExistsValidatorForEntityKey implements ConstraintValidateable<String> {

    @Override
    public void initialize(String annotation) {
        // do nothing
    }

    @Override
    public boolean isValid(Object value, IEntityTypeRegistry entityTypeRegistry, ConstraintValidatorContext context) {
        EntityKey entityKey = (EntityKey) value;
        // A key with no id or no type fails at once and never reaches the registry.
        if (entityKey.getEntityId() == null || entityKey.getEntityType() == null) {
            return false;
        }
        // The key's own type is used; the annotation's entity type is ignored for keys.
        return entityTypeRegistry.exists(entityKey);
    }
}

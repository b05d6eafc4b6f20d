/*
 * Checks that an IEntity exists by building an EntityKey from it and asking the registry.
 */
package com.garnorio.core.validation.constraint.entityexist;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import javax.validation.ConstraintValidatorContext;

public class EntityExistsValidatorForEntity implements ConstraintValidateable<String> {

    @Override
    public void initialize(String annotation) {
        // do nothing
    }

    @Override
    public boolean isValid(Object value, IEntityTypeRegistry entityTypeRegistry, ConstraintValidatorContext context) {
        IEntity entity = (IEntity) value;
        // A missing id or type fails without a registry lookup, since no key can be built from it.
        if (entity.getId() == null || entity.getEntityType() == null) {
            return false;
        }
        // The key is built from the entity's own id and type; the annotation's entity type is not
        // used here.
        EntityKey key = EntityKey.entityKey(entity);
        return entityTypeRegistry.exists(key);
    }
}

/*
 * Maps an element's runtime class to the checker that EntityExistsValidator runs for it. Entities,
 * entity keys and UUIDs get a new type-specific checker on each call. Any other class gets one
 * shared checker that accepts every value.
 */
package com.garnorio.core.validation.constraint.entityexist;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import java.util.UUID;

import javax.validation.ConstraintValidatorContext;

public final class EntityExistsValidatorFactory {
    /**
     * Stateless, so a single instance is shared: initialize ignores the type name and isValid
     * accepts every value.
     */
    private static final ConstraintValidateable<String> DEFAULT_ENTITY_EXISTS_CONSTRAINT_VALIDATOR =
            new ConstraintValidateable<String>() {

                @Override
                public void initialize(String annotation) {
                    // do nothing
                }

                @Override
                public boolean isValid(Object value,
                        IEntityTypeRegistry entityTypeRegistry,
                        ConstraintValidatorContext context) {
                    return true;
                }
            };

    private EntityExistsValidatorFactory() {
    }

    public static <T> ConstraintValidateable<String> getValidator(Class<T> clazz) {
        // The tests run in order, so a class that is both an IEntity and an EntityKey is checked
        // as an entity.
        if (IEntity.class.isAssignableFrom(clazz)) {
            return new EntityExistsValidatorForEntity();
        } else if (EntityKey.class.isAssignableFrom(clazz)) {
            return new EntityExistsValidatorForEntityKey();
        } else if (UUID.class.isAssignableFrom(clazz)) {
            return new EntityExistsValidatorForUUID();
        } else {
            // Unknown classes pass rather than fail, so this constraint on an unsupported type
            // never rejects a value.
            return DEFAULT_ENTITY_EXISTS_CONSTRAINT_VALIDATOR;
        }
    }
}

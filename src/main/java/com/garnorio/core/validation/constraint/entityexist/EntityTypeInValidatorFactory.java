/*
 * Maps an element's runtime class to the type-membership checker that EntityTypeInValidator runs.
 * Entities, entity keys and Strings get a new checker on each call. Any other class gets one
 * shared checker that accepts every value.
 */
package com.garnorio.core.validation.constraint.entityexist;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import java.util.Set;

import javax.validation.ConstraintValidatorContext;

public final class EntityTypeInValidatorFactory {
    /**
     * Stateless, so a single instance is shared: initialize ignores the set and isValid accepts
     * every value.
     */
    private static final ConstraintValidateable<Set<String>> DEFAULT_ENTITY_TYPE_IN_CONSTRAINT_VALIDATOR =
            new ConstraintValidateable<Set<String>>() {

                @Override
                public void initialize(Set<String> annotation) {
                    // do nothing
                }

                @Override
                public boolean isValid(Object value, IEntityTypeRegistry entityTypeRegistry,
                        ConstraintValidatorContext context) {
                    return true;
                }
            };

    private EntityTypeInValidatorFactory() {
    }

    public static <T> ConstraintValidateable<Set<String>> getValidator(Class<T> clazz) {
        // The tests run in order, so a class that is both an IEntity and an EntityKey is checked
        // as an entity.
        if (IEntity.class.isAssignableFrom(clazz)) {
            return new EntityTypeInValidatorForEntity();
        } else if (EntityKey.class.isAssignableFrom(clazz)) {
            return new EntityTypeInValidatorForEntityKey();
        } else if (String.class.isAssignableFrom(clazz)) {
            return new EntityTypeInValidatorForString();
        } else {
            // Unknown classes pass, so this constraint never rejects a value of an unsupported
            // type.
            return DEFAULT_ENTITY_TYPE_IN_CONSTRAINT_VALIDATOR;
        }
    }
}

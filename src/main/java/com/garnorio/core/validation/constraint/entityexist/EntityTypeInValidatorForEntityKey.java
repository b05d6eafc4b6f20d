/*
 * Accepts an EntityKey when its entity type is one of the names in the set.
 */
package com.garnorio.core.validation.constraint.entityexist;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import java.util.Set;

import javax.validation.ConstraintValidatorContext;

public class EntityTypeInValidatorForEntityKey implements ConstraintValidateable<Set<String>> {

    private Set<String> types;

    @Override
    public void initialize(Set<String> annotation) {
        // Holds the caller's set as given; the set is not copied.
        types = annotation;
    }

    @Override
    public boolean isValid(Object value,
            IEntityTypeRegistry entityTypeRegistry,
            ConstraintValidatorContext context) {
        EntityKey entityKey = (EntityKey) value;
        // Only the type is checked; an id that is missing or unknown does not matter here.
        return types.contains(entityKey.getEntityType());
    }
}

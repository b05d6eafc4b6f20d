/*
 * Accepts an IEntity when its entity type is one of the names in the set.
 */
package com.garnorio.core.validation.constraint.entityexist;

import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import java.util.Set;

import javax.validation.ConstraintValidatorContext;

public class EntityTypeInValidatorForEntity implements ConstraintValidateable<Set<String>> {

    private Set<String> types;

    @Override
    public void initialize(Set<String> annotation) {
        // Holds the caller's set as given; the set is not copied.
        types = annotation;
    }

    @Override
    public boolean isValid(Object value, IEntityTypeRegistry entityTypeRegistry, ConstraintValidatorContext context) {
        // A null entity type fails, because annotation arrays cannot hold null, so the set never
        // contains null.
        return types.contains(((IEntity) value).getEntityType());
    }
}

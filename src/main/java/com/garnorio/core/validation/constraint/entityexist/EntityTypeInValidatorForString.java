/*
 * Accepts a String that is itself one of the allowed type names.
 */
package com.garnorio.core.validation.constraint.entityexist;

import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import java.util.Set;

import javax.validation.ConstraintValidatorContext;

public class EntityTypeInValidatorForString implements ConstraintValidateable<Set<String>> {

    private Set<String> types;

    @Override
    public void initialize(Set<String> annotation) {
        // Holds the caller's set as given; the set is not copied.
        types = annotation;
    }

    @Override
    public boolean isValid(Object value, IEntityTypeRegistry entityTypeRegistry, ConstraintValidatorContext context) {
        // The match is exact and case-sensitive: with types {"user"}, "user" passes and "User"
        // fails.
        return types.contains(value);
    }
}

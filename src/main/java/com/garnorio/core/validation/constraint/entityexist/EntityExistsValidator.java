/*
 * Checks that the annotated value refers to an entity that exists. Iterables, arrays and Optional
 * are unwrapped, and each non-null element is checked on its own. For each element, getValidator
 * asks EntityExistsValidatorFactory for a checker by runtime class and gives it this annotation's
 * entity type. The checker then queries the injected registry, and the first failing element ends
 * the check with false.
 */
package com.garnorio.core.validation.constraint.entityexist;

import com.garnorio.core.entitykey.api.IEntityTypeRegistry;
import com.garnorio.core.validation.constraint.EntityExists;
import com.google.common.base.Preconditions;

import java.util.Optional;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The adapter to dispatch to subclasses of ConstraintValidateable to validate
 * the @EntityExists annotated fields.
 *
 */
public class EntityExistsValidator implements ConstraintValidator<EntityExists, Object> {

    /**
     * Injected by Spring; the entity, key and UUID checkers call exists on it, so it must be set
     * before isValid sees such values.
     */
    @Autowired
    private IEntityTypeRegistry entityTypeRegistry;

    /**
     * Entity type name from the annotation; of the checkers shown, only the UUID one uses it,
     * because a bare UUID carries no type.
     */
    private String entityType;

    @Override
    public void initialize(EntityExists constraintAnnotation) {
        entityType = constraintAnnotation.entityType();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        if (value == null) {
            return true; // leave it to @NotNull if null is invalid
        }
        if (value instanceof Iterable) {
            // Example: for a list [key1, null, key2], key1 is looked up, null is skipped, and
            // false is returned as soon as a key is missing.
            for (Object k : (Iterable<Object>) value) {
                if (k == null) { // leave it to @NotNull if null is invalid
                    continue;
                }

                boolean isValid = getValidator(k.getClass()).isValid(k, entityTypeRegistry, context);
                if (!isValid) {
                    return isValid;
                }
            }
        } else if (value instanceof Object[]) {
            for (Object k : (Object[]) value) {
                if (k == null) { // leave it to @NotNull if null is invalid
                    continue;
                }

                boolean isValid = getValidator(k.getClass()).isValid(k, entityTypeRegistry, context);
                if (!isValid) {
                    return isValid;
                }
            }
        } else if (value instanceof Optional) {
            Optional<?> optional = (Optional<?>) value;
            // return true if optional is empty so we don't leave it to @NotNull
            if (!optional.isPresent()) {
                return true;
            }
            return getValidator(optional.get().getClass()).isValid(optional.get(), entityTypeRegistry, context);
        } else {
            // A single value of an unhandled class gets the factory's default checker, which
            // always passes.
            return getValidator(value.getClass()).isValid(value, entityTypeRegistry, context);
        }
        return true;
    }

    /**
     * Each call yields a new checker, except the shared default; initialize runs on every lookup
     * so the UUID checker gets this annotation's entity type.
     */
    private <T> ConstraintValidateable<String> getValidator(Class<?> clazz) {
        ConstraintValidateable<String> validator = EntityExistsValidatorFactory.getValidator(clazz);
        // Fails with an IllegalStateException naming the class if the factory returns null.
        Preconditions.checkState(validator != null, "no validator for %s", clazz.getName());
        validator.initialize(entityType);
        return validator;
    }
}

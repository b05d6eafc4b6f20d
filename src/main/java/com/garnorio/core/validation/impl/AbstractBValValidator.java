/*
 * Turns Bean Validation constraint violations into the project's ValidationException. Each
 * violation becomes a ValidationError. The error's code comes from Jsr303ErrorCodeConverter, and
 * its named arguments describe the bean type, property path, rejected value and constraint
 * attributes. The handler resolves each error and then combines all of them into one exception,
 * following the iteration order of the violation set.
 */
package com.garnorio.core.validation.impl;

import com.garnorio.core.message.MessageDefinition;
import com.garnorio.core.validation.ValidationError;
import com.garnorio.core.validation.ValidationException;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

public abstract class AbstractBValValidator {
    private final static String TYPE_NAME = "typeName";

    private final ValidationExceptionHandler validationExceptionHandler;

    private final Jsr303ErrorCodeConverter jsr303ErrorCodeConverter = new Jsr303ErrorCodeConverter();

    /**
     * Attributes that are never copied into message arguments; typeName is read only as a fallback
     * for the type argument.
     */
    private final Set<String> excludedArguments = ImmutableSet.of("groups", "payload", "message", "propertyName", TYPE_NAME);

    public AbstractBValValidator(ValidationExceptionHandler validationExceptionHandler) {
        this.validationExceptionHandler = validationExceptionHandler;
    }

    protected <T> ValidationException createValidationException(Set<ConstraintViolation<T>> constraintViolationSet) {
        List<ValidationError> errors = Lists.newArrayList();
        for (ConstraintViolation<T> constraintViolation : constraintViolationSet) {
            ValidationError error = createValidationError(constraintViolation);

            errors.add(error);
        }
        return validationExceptionHandler.createValidationException(errors);
    }

    private <T> ValidationError createValidationError(ConstraintViolation<T> constraintViolation) {
        // The raw template, such as {javax.validation.constraints.Size.message}, is the lookup
        // key; an unmapped template is used as the code unchanged.
        String code = jsr303ErrorCodeConverter.convert(constraintViolation.getMessageTemplate());

        List<String> argNames = Lists.newArrayList();
        List<Object> args = Lists.newArrayList();

        argNames.add("type");
        // With no leaf bean, the type falls back to the constraint's typeName attribute, and stays
        // null if that is absent too.
        String simpleName = constraintViolation.getLeafBean() == null ? null : constraintViolation.getLeafBean().getClass()
                .getSimpleName();
        if (simpleName == null) {
            Map<String, Object> attributes = constraintViolation.getConstraintDescriptor().getAttributes();
            if (attributes.get(TYPE_NAME) != null) {
                simpleName = (String) attributes.get(TYPE_NAME);
            }
        }
        args.add(simpleName);

        argNames.add("fieldName");
        String field = constraintViolation.getPropertyPath().toString();
        args.add(field);

        argNames.add("invalidValue");
        args.add(constraintViolation.getInvalidValue());

        // Example: @Size(min=2, max=10) on property name of a Person holding "x" gives the names
        // type, fieldName, invalidValue, min and max, with the values Person, name, x, 2 and 10.
        // The groups, payload and message attributes are dropped, and the remaining attributes
        // follow the map's iteration order.
        if (constraintViolation.getConstraintDescriptor().getAttributes() != null) {
            for (Map.Entry<String, Object> attribute : constraintViolation.getConstraintDescriptor().getAttributes()
                    .entrySet()) {
                if (!excludedArguments.contains(attribute.getKey())) {
                    argNames.add(attribute.getKey());
                    args.add(attribute.getValue());
                }
            }
        }

        // Names and values stay index-aligned because each name is added together with its value.
        MessageDefinition definition = new MessageDefinition(code, argNames.toArray(new String[0]));
        return validationExceptionHandler.createValidationError(definition, args.toArray());
    }
}

/*
 * Turns a set of Bean Validation constraint violations into one ValidationException. Each
 * violation becomes a ValidationError made of a code and named arguments. The code comes from the
 * violation's message template, passed through the converter. The arguments are type, fieldName
 * and invalidValue, followed by the remaining constraint attributes. The handler builds both the
 * single errors and the exception that wraps them, so subclasses only run a validator and pass any
 * non-empty violation set to createValidationException.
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
    private final ValidationExceptionHandler validationExceptionHandler;

    private final Jsr303ErrorCodeConverter jsr303ErrorCodeConverter = new Jsr303ErrorCodeConverter();

    private static final String TYPE_NAME = "typeName";
    /**
     * These attributes never become message arguments; typeName is only read as a fallback for the
     * type argument.
     */
    private final Set<String> excludedArguments = ImmutableSet.of("groups", "payload", "message", "propertyName", TYPE_NAME);

    public AbstractBValValidator(final ValidationExceptionHandler validationExceptionHandler) {
	this.validationExceptionHandler = validationExceptionHandler;
    }

    /**
     * One ValidationError is built per violation, and the handler then decides how one or many
     * errors are wrapped.
     */
    protected <T> ValidationException createValidationException(final Set<ConstraintViolation<T>> constraintViolationSet) {
	final List<ValidationError> errors = Lists.newArrayList();
	for (final ConstraintViolation<T> constraintViolation : constraintViolationSet) {
	    final ValidationError error = createValidationError(constraintViolation);
	    errors.add(error);
	}
	final ValidationException validationException = this.validationExceptionHandler.createValidationException(errors);
	return validationException;
    }

    private <T> ValidationError createValidationError(final ConstraintViolation<T> constraintViolation) {
	final String code = this.jsr303ErrorCodeConverter.convert(constraintViolation.getMessageTemplate());
	// argNames and args are parallel lists that must stay in the same order, since the name at
	// index i labels args[i]. For a Size(min=2,max=5) violation on field name of a User bean with
	// value "x", the names are type, fieldName, invalidValue, then min and max in the attribute
	// map's iteration order, and the args are "User", "name", "x", 2 and 5.
	final List<String> argNames = Lists.newArrayList();
	final List<Object> args = Lists.newArrayList();
	argNames.add("type");
	// Without a leaf bean the type falls back to the constraint's typeName attribute, and stays
	// null if that is absent too.
	String simpleName = (constraintViolation.getLeafBean() == null) ? null : constraintViolation.getLeafBean().getClass()
		.getSimpleName();
	if (simpleName == null) {
	    final Map<String, Object> attributes = constraintViolation.getConstraintDescriptor().getAttributes();
	    if (attributes.get(TYPE_NAME) != null) {
		simpleName = (String) attributes.get(TYPE_NAME);
	    }
	}
	args.add(simpleName);
	argNames.add("fieldName");
	// The property path's string form, e.g. "address.street" for a nested property.
	final String field = constraintViolation.getPropertyPath().toString();
	args.add(field);
	argNames.add("invalidValue");
	args.add(constraintViolation.getInvalidValue());

	if (constraintViolation.getConstraintDescriptor().getAttributes() != null) {
	    for (final Map.Entry<String, Object> attribute : constraintViolation.getConstraintDescriptor().getAttributes().entrySet()) {
		if (!this.excludedArguments.contains(attribute.getKey())) {
		    argNames.add(attribute.getKey());
		    args.add(attribute.getValue());
		}
	    }
	}
	// The definition carries only the code and argument names, and the values are handed to the
	// lookup separately in matching order.
	final MessageDefinition definition = new MessageDefinition(code, argNames.toArray(new String[0]));
	return this.validationExceptionHandler.createValidationError(definition, args.toArray());
    }
}

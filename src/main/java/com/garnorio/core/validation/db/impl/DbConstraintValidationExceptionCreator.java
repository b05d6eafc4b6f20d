package com.garnorio.core.validation.db.impl;

import com.garnorio.core.message.MessageDefinition;
import com.garnorio.core.validation.ValidationException;
import com.garnorio.core.validation.db.IConstraintRegistry;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class knows how to create {@link ValidationException}s based on the @DbConstraint annotation. Using the
 * {@link IConstraintRegistry.DbConstraintData} instance, it creates an error code, and then looks up the field values
 * for the named fields in the annotation and the field/property specified directly by
 * {@link IConstraintRegistry.DbConstraintData#getField()}.
 */
public class DbConstraintValidationExceptionCreator {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ValidationExceptionHandler handler;

    /**
     * The exception is created through the given {@link ValidationExceptionHandler}.
     * 
     * @param handler
     *            The handler used to create the validation exceptions.
     */
    public DbConstraintValidationExceptionCreator(final ValidationExceptionHandler handler) {
        this.handler = handler;
    }

    /**
     * Creates a {@link com.garnorio.core.validation.ValidationException} describing a database constraint
     * violation.
     * 
     * @param data
     *            The data object obtained by previous querying of the {@link IConstraintRegistry}.
     * @param context
     *            The object that encountered the database constraint violation.
     */
    public ValidationException createValidationException(final IConstraintRegistry.DbConstraintData data,
            final Object context) {
        final List<String> argNames = Lists.newArrayList();
        final List<Object> args = Lists.newArrayList();

        argNames.add("type");
        // The first three names match the "type", "fieldName", "invalidValue" arguments shared by
        // most definitions in ValidationMessages, so the same message templates can render
        // database constraint errors.
        args.add(data.getObjectType());

        argNames.add("fieldName");
        args.add(data.getField());

        argNames.add("invalidValue");
        // Null when the annotation names no field or there is no context, so "invalidValue" is
        // always present even if it is empty.
        args.add(getProperty(context, data.getField()));

        // Add argument names and values for the directly specified field and the fields named in the annotation
        if (data.getField() != null) {
            // The field value is added a second time under its own property name, so a message may
            // refer to it either as "invalidValue" or by name; for field "email" both entries hold
            // the same value.
            argNames.add(data.getField());
            args.add(getProperty(context, data.getField()));
        }

        // Names and values are added in pairs, so both lists stay the same length and index i of
        // one belongs to index i of the other.
        if (data.getAnnotation().fields() != null) {
            for (final String property : data.getAnnotation().fields()) {
                argNames.add(property);
                args.add(getProperty(context, property));
            }
        }

        // Build the MessageDefinition and create the ValidationException
        final MessageDefinition definition = new MessageDefinition(data.getAnnotation().errorCode(),
                argNames.toArray(new String[0]));
        final ValidationException e = handler.createValidationException(definition,
                args.toArray());
        return e;
    }

    /**
     * Returns null instead of throwing, so a missing or unreadable property never prevents the
     * validation exception from being built.
     */
    private Object getProperty(final Object context, final String property) {
        if (context == null || property == null) {
            return null;
        }
        try {
            // BeanUtils returns the value converted to a String, and accepts nested or indexed
            // property expressions.
            final Object value = BeanUtils.getProperty(context, property);
            return value;
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException | RuntimeException e) {
            logger.warn("Illegal argument exception when trying to read entity field for exception. property was: {}, Entity was: {}",
                    property, context);
            return null;
        }
    }
}

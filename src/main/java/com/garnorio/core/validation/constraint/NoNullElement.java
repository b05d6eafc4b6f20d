/*
 * Declares a runtime Bean Validation constraint, enforced by NoNullElementValidator, usable on
 * fields, methods, parameters and composed annotations.
 */
package com.garnorio.core.validation.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The collection must not contain a null element.
 */
@Target({ ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = NoNullElementValidator.class)
public @interface NoNullElement {

    // Wrapped in braces, so it is a message bundle key resolved during interpolation.
    String message() default "{core.validation.no_null_element}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}

/*
 * Declares a Bean Validation constraint, kept at runtime, that StartsWithValidator enforces on
 * fields, methods, parameters, or annotations that compose it.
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
 * The string must start with value (optionally ignoring case); negated, it must not.
 */
@Target({ ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = StartsWithValidator.class)
public @interface StartsWith {

    // The braces make the default a bundle key resolved at interpolation.
    String message() default "{core.validation.starts_with}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Required, since it has no default; every use must name the prefix.
    String value();

    boolean ignoreCase() default false;

    boolean negated() default false;
}

/*
 * Class-level constraint that requires fieldName to be non-blank whenever a condition on
 * dependentFieldName holds. ConditionalType picks the test applied to the dependent field, and
 * ConditionalNotNullOrBlankValidator enforces the rule. The nested List allows several such rules
 * on one type.
 */
package com.garnorio.core.validation.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Target({ ElementType.ANNOTATION_TYPE, ElementType.PARAMETER, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = ConditionalNotNullOrBlankValidator.class)
public @interface ConditionalNotNullOrBlank {

    // How the dependent field's value is tested. EQUALS compares it with dependentFieldValue; the
    // other values only check it for null or blank.
    enum ConditionalType {
        NULL, NOT_NULL, BLANK, NOT_BLANK, EQUALS;
    }

    String message() default "{core.validation.not_null_or_blank}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String fieldName();

    String dependentFieldName();

    // Read only for EQUALS; the default empty string matches only a dependent property whose value
    // reads back as an empty string.
    String dependentFieldValue() default "";

    ConditionalType dependentConditionalType();

    /**
     * Defines several <code>@ConditionalNotNullOrBlank</code> annotations on the same element
     *
     * @see ConditionalNotNullOrBlank
     */
    @Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @interface List {
        ConditionalNotNullOrBlank[] value();
    }
}

package com.garnorio.core.validation.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The string must not be null, empty or whitespace only. With propertyName set, the violation is
 * reported on that property.
 */
@Target({ ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = NotNullOrBlankValidator.class)
public @interface NotNullOrBlank {

    String message() default "{core.validation.not_null_or_blank}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String propertyName() default "";
}

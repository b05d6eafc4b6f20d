package com.garnorio.core.validation.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated element supports a <code>fieldName</code> attribute which
 * references a field of the annotated class and represents the field that must
 * be non-null and non-blank <b>conditionally</b>. It also is annotated with a
 * <code>dependentFieldName</code> attribute which references a field in the
 * annotated class and represents the field that this validation logic should
 * depend on. That is, the field specified by the dependentFieldName attribute
 * must be <code>dependentConditionalType</code> against the specified
 * <code>dependentFieldValue</code>, which can be one of NULL, NOT_NULL, BLANK,
 * NOT_BLANK, EQUALS, which are defined in the ConditionalType enum of this
 * annotation.
 *
 * <p/>
 * E.g.:
 *
 * <pre>
 * &#064;ConditionalNotNullOrBlank(fieldName = &quot;password&quot;, dependentFieldName = &quot;id&quot;, dependentConditionalType = ConditionalType.NULL)
 * public class User {
 *
 * 	private String id;
 * 	...
 *
 * 	private String password;
 * 	...
 * }
 * </pre>
 *
 * Above, the password field value in the User instance will only be validated
 * for non-null and non-blank (using the NotNullOrBlank logic) if the user id is
 * null. It can be blank or any non-null value, however, if the user id is not
 * null.
 *
 *
 */
@Target({ ElementType.ANNOTATION_TYPE, ElementType.PARAMETER, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = ConditionalNotNullOrBlankValidator.class)
public @interface ConditionalNotNullOrBlank {
    // How the dependent property's value is tested. Only when the test holds must fieldName be
    // non-blank.
    enum ConditionalType {
        NULL,
        NOT_NULL,
        BLANK,
        NOT_BLANK,
        EQUALS
    }

    String message() default "{core.validation.not_null_or_blank}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Both property names are read as bean properties of the annotated object, so each needs a
    // readable getter.
    String fieldName();

    String dependentFieldName();

    // Read only for EQUALS. It is compared exactly, case included, with the dependent property's
    // string form.
    String dependentFieldValue() default "";

    // With EQUALS, a null dependent property never matches, so fieldName is then not required.
    ConditionalType dependentConditionalType();

    /**
     * Defines several <code>@ConditionalNotNullOrBlank</code> annotations on
     * the same element.
     *
     * @see ConditionalNotNullOrBlank
     */
    @Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @interface List {
        // Lets several conditions sit on one class, each checked on its own.
        ConditionalNotNullOrBlank[] value();
    }
}

/*
 * Rejects null, empty or whitespace-only strings and, when the annotation names a property,
 * reports the violation on that property node.
 */
package com.garnorio.core.validation.constraint;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class NotNullOrBlankValidator implements ConstraintValidator<NotNullOrBlank, String> {

    private String propertyName;

    @Override
    public void initialize(NotNullOrBlank constraintAnnotation) {
        propertyName = constraintAnnotation.propertyName();
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        boolean isValid = StringUtils.isNotBlank(value);

        // With a non-blank propertyName, the default violation is replaced by one with the same
        // message template added under that node; with a blank propertyName the default violation
        // is kept.
        if (!isValid && StringUtils.isNotBlank(propertyName)) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(context.getDefaultConstraintMessageTemplate()).addNode(propertyName).addConstraintViolation();
        }

        return isValid;
    }

}

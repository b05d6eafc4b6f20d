/*
 * Validates a single String with NotNullOrBlankChecker and, when the annotation names a property,
 * reports a failure on that property's node instead of the default one.
 */
package com.garnorio.core.validation.constraint;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class NotNullOrBlankValidator implements ConstraintValidator<NotNullOrBlank, String> {

    /**
     * When blank, failures keep the default violation and node.
     */
    private String propertyName;

    @Override
    public void initialize(NotNullOrBlank constraintAnnotation) {
        propertyName = constraintAnnotation.propertyName();
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        boolean isValid = NotNullOrBlankChecker.isValid(value);
        if (!isValid && StringUtils.isNotBlank(propertyName)) {
            // report the violation on the named property instead of the
            // default node
            context.disableDefaultConstraintViolation();
            // Reuses the annotation's own message template, so only the reported path changes and
            // the message stays the same.
            context.buildConstraintViolationWithTemplate(
                    context.getDefaultConstraintMessageTemplate()).addPropertyNode(propertyName)
                    .addConstraintViolation();
        }
        return isValid;
    }

}

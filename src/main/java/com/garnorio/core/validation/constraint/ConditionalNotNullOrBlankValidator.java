/*
 * Checks a ConditionalNotNullOrBlank rule against a whole bean by reading both named properties as
 * strings through commons-beanutils. Configuration comes either from initialize(), when the
 * validation framework reads the annotation, or from the four-argument constructor for direct use.
 * The dependent field is tested by the chosen ConditionalType; only when that test passes must the
 * main field be non-blank.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.exception.BlackDuckServerException;
import com.garnorio.core.validation.constraint.ConditionalNotNullOrBlank.ConditionalType;

import java.lang.reflect.InvocationTargetException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;

public class ConditionalNotNullOrBlankValidator implements ConstraintValidator<ConditionalNotNullOrBlank, Object> {

    private String fieldName;
    private String dependentFieldName;
    private String dependentFieldValue;
    private ConditionalType dependentConditionalType;

    public ConditionalNotNullOrBlankValidator() {
    }

    /**
     * Lets code build the validator without an annotation; a later initialize() call overwrites
     * all four fields.
     */
    public ConditionalNotNullOrBlankValidator(final String fieldName, final String dependentFieldName, final String dependentFieldValue,
            final ConditionalType dependentConditionalType) {
        this.fieldName = fieldName;
        this.dependentFieldName = dependentFieldName;
        this.dependentFieldValue = dependentFieldValue;
        this.dependentConditionalType = dependentConditionalType;
    }

    @Override
    public void initialize(final ConditionalNotNullOrBlank constraintAnnotation) {
        this.fieldName = constraintAnnotation.fieldName();
        this.dependentFieldName = constraintAnnotation.dependentFieldName();
        this.dependentFieldValue = constraintAnnotation.dependentFieldValue();
        this.dependentConditionalType = constraintAnnotation.dependentConditionalType();
    }

    @Override
    public boolean isValid(final Object value, final ConstraintValidatorContext context) {
        // A null bean counts as valid, leaving null checks to other constraints.
        boolean isValid = false;
        if (value != null) {
            try {
                // Both properties are read through their getters and converted to strings, so the
                // EQUALS comparison is made on text, not on the typed values.
                final String actualFieldValue = BeanUtils.getProperty(value, fieldName);
                final String actualDependentFieldValue = BeanUtils.getProperty(value, dependentFieldName);

                if (ConditionalType.NULL.equals(dependentConditionalType)) {
                    isValid = isValid(actualFieldValue, null == actualDependentFieldValue);
                } else if (ConditionalType.NOT_NULL.equals(dependentConditionalType)) {
                    isValid = isValid(actualFieldValue, actualDependentFieldValue != null);
                } else if (ConditionalType.BLANK.equals(dependentConditionalType)) {
                    isValid = isValid(actualFieldValue, StringUtils.isBlank(actualDependentFieldValue));
                } else if (ConditionalType.NOT_BLANK.equals(dependentConditionalType)) {
                    isValid = isValid(actualFieldValue, StringUtils.isNotBlank(actualDependentFieldValue));
                } else {
                    isValid = isValid(actualFieldValue, dependentFieldValue.equals(actualDependentFieldValue));
                }
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new BlackDuckServerException(e);
            }
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * When the condition is not met the field is not checked at all; when it is met, null, empty
     * and whitespace-only values all fail.
     */
    private boolean isValid(final String actualFieldValue, final boolean isConditionMet) {
        if (isConditionMet) {
            return StringUtils.isNotBlank(actualFieldValue);
        }
        return true;
    }

}

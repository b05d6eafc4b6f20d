/*
 * Checks at class level that one bean property is non-blank, but only when a second property of
 * the same bean meets the condition the annotation chooses. Either initialize or the four-argument
 * constructor fills the four fields. isValid then reads both properties as strings through
 * BeanUtils and tests the condition picked by dependentConditionalType. The private helper
 * requires a non-blank value only when that condition holds.
 */
package com.garnorio.core.validation.constraint;

import com.garnorio.core.exception.BlackDuckServerException;
import com.garnorio.core.validation.constraint.ConditionalNotNullOrBlank.ConditionalType;

import java.lang.reflect.InvocationTargetException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;

public class ConditionalNotNullOrBlankValidator implements
        ConstraintValidator<ConditionalNotNullOrBlank, Object> {

    /**
     * Bean property that must be non-blank when the condition holds; BeanUtils reads it, so it
     * must name a readable property of the validated object.
     */
    private String fieldName;

    private String dependentFieldName;

    /**
     * Used only by EQUALS; the annotation defaults it to an empty string, so EQUALS with the
     * default matches only a dependent property that reads as exactly empty.
     */
    private String dependentFieldValue;

    private ConditionalType dependentConditionalType;

    public ConditionalNotNullOrBlankValidator() {
    }

    /**
     * Sets the same four fields that initialize copies from the annotation, so an instance built
     * this way can run isValid without initialize.
     */
    public ConditionalNotNullOrBlankValidator(String fieldName,
            String dependentFieldName, String dependentFieldValue,
            ConditionalType dependentConditionalType) {
        this.fieldName = fieldName;
        this.dependentFieldName = dependentFieldName;
        this.dependentFieldValue = dependentFieldValue;
        this.dependentConditionalType = dependentConditionalType;
    }

    @Override
    public void initialize(ConditionalNotNullOrBlank constraintAnnotation) {
        fieldName = constraintAnnotation.fieldName();
        dependentFieldName = constraintAnnotation.dependentFieldName();
        dependentFieldValue = constraintAnnotation.dependentFieldValue();
        dependentConditionalType = constraintAnnotation
                .dependentConditionalType();
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        boolean isValid = false;
        // A null bean passes; a null check on the bean itself is left to other constraints.
        if (value != null) {
            try {
                // getProperty returns the property converted to a String, or null when the
                // property is null, so every condition below compares strings.
                String actualFieldValue = BeanUtils.getProperty(value,
                        fieldName);
                String actualDependentFieldValue = BeanUtils.getProperty(value,
                        dependentFieldName);
                // Example with the NULL type, dependent field id and field password: if id is null
                // and password is "  ", the condition holds and isNotBlank fails, so the bean is
                // invalid; if id is "7", the bean passes whatever password holds.
                if (ConditionalType.NULL.equals(dependentConditionalType)) {
                    isValid = isValid(actualFieldValue,
                            (null == actualDependentFieldValue));
                } else if (ConditionalType.NOT_NULL
                        .equals(dependentConditionalType)) {
                    isValid = isValid(actualFieldValue,
                            (actualDependentFieldValue != null));
                } else if (ConditionalType.BLANK
                        .equals(dependentConditionalType)) {
                    isValid = isValid(actualFieldValue,
                            StringUtils.isBlank(actualDependentFieldValue));
                } else if (ConditionalType.NOT_BLANK
                        .equals(dependentConditionalType)) {
                    // NOT_BLANK goes through NotNullOrBlankChecker, which trims Guava whitespace
                    // before the blank test.
                    isValid = isValid(actualFieldValue,
                            NotNullOrBlankChecker.isValid(actualDependentFieldValue));
                } else { // EQUALS
                    // equals is called on the configured value, so a null dependent property never
                    // matches and the bean passes.
                    isValid = isValid(actualFieldValue,
                            dependentFieldValue.equals(actualDependentFieldValue));
                }
            } catch (IllegalAccessException | InvocationTargetException
                    | NoSuchMethodException e) {
                // Reflection failures, such as a property name with no getter, end validation with
                // an unchecked exception instead of a false result.
                throw new BlackDuckServerException(e);
            }
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Returns true whenever the condition is not met; otherwise the field needs at least one
     * non-whitespace character.
     */
    private boolean isValid(String actualFieldValue, boolean isConditionMet) {
        if (isConditionMet) {
            return StringUtils.isNotBlank(actualFieldValue);
        } else {
            return true;
        }
    }
}

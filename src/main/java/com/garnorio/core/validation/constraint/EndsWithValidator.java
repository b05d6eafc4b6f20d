/*
 * Checks that a String ends with a configured suffix, or, when negated is set, that it does not.
 * The suffix is stored in NFD form, and isValid normalizes each value the same way before
 * comparing. Composed and decomposed spellings of the same accented letter therefore match. A null
 * value passes.
 */
package com.garnorio.core.validation.constraint;

import java.text.Normalizer;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Processor for the EndsWith annotation.
 *
 *
 */
public class EndsWithValidator implements ConstraintValidator<EndsWith, String> {

    /**
     * Held in NFD form so it matches values normalized in isValid.
     */
    private String endsWithValue = null;
    private boolean ignoreCase = false;
    private boolean negated = false;

    public EndsWithValidator() {
    }

    /**
     * Normalizes the suffix just as initialize does, so instances built here compare the same way.
     */
    public EndsWithValidator(String endsWithValue, boolean ignoreCase,
            boolean negated) {
        this.endsWithValue = Normalizer.normalize(endsWithValue,
                Normalizer.Form.NFD);
        this.ignoreCase = ignoreCase;
        this.negated = negated;
    }

    @Override
    public void initialize(EndsWith endsWith) {
        endsWithValue = Normalizer.normalize(endsWith.value(),
                Normalizer.Form.NFD);
        ignoreCase = endsWith.ignoreCase();
        negated = endsWith.negated();
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value != null) {
            // Without this step a value with a precomposed accent would not end with the same
            // suffix written in decomposed form.
            String normalizedValue = Normalizer.normalize(value,
                    Normalizer.Form.NFD);
            boolean isValid = false;
            if (ignoreCase) {
                // XOR with negated flips the match. Example: suffix "x" and value "ax" match, so
                // the result is true when not negated and false when negated.
                isValid = negated
                        ^ StringUtils.endsWithIgnoreCase(normalizedValue,
                                endsWithValue);
            } else {
                isValid = negated ^ normalizedValue.endsWith(endsWithValue);
            }
            // Only negated failures get a different message; a plain failure keeps the
            // annotation's default template.
            if (!isValid && negated) {
                // replace the default violation message with the negated one
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate(
                        "{core.validation.not_ends_with}")
                        .addConstraintViolation();
            }
            return isValid;
        } else {
            // Null passes; a null check is left to other constraints.
            return true;
        }
    }

}

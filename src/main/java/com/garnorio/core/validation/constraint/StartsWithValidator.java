/*
 * Checks that a String starts with a configured prefix, or, when negated is set, that it does not.
 * The prefix is stored in NFD form, and isValid normalizes each value the same way before
 * comparing. Composed and decomposed spellings of the same accented letter therefore match. A null
 * value passes.
 */
package com.garnorio.core.validation.constraint;

import java.text.Normalizer;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Processor for the StartsWith annotation.
 *
 */
public class StartsWithValidator implements
        ConstraintValidator<StartsWith, String> {

    /**
     * Held in NFD form so it matches values normalized in isValid.
     */
    private String startsWithValue = null;
    private boolean ignoreCase = false;
    private boolean negated = false;

    public StartsWithValidator() {
    }

    /**
     * Normalizes the prefix just as initialize does, so instances built here compare the same way.
     */
    public StartsWithValidator(String startsWithValue, boolean ignoreCase,
            boolean negated) {
        this.startsWithValue = Normalizer.normalize(startsWithValue,
                Normalizer.Form.NFD);
        this.ignoreCase = ignoreCase;
        this.negated = negated;
    }

    @Override
    public void initialize(StartsWith startsWith) {
        startsWithValue = Normalizer.normalize(startsWith.value(),
                Normalizer.Form.NFD);
        ignoreCase = startsWith.ignoreCase();
        negated = startsWith.negated();
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value != null) {
            // Without this step a value with a precomposed accent would not start with the same
            // prefix written in decomposed form.
            String normalizedValue = Normalizer.normalize(value,
                    Normalizer.Form.NFD);
            boolean isValid = false;
            if (ignoreCase) {
                // XOR with negated flips the match. Example: prefix "ab" and value "abc" match, so
                // the result is true when not negated and false when negated.
                isValid = negated
                        ^ StringUtils.startsWithIgnoreCase(normalizedValue,
                                startsWithValue);
            } else {
                isValid = negated ^ normalizedValue.startsWith(startsWithValue);
            }
            // Only negated failures get a different message; a plain failure keeps the
            // annotation's default template.
            if (!isValid && negated) {
                // replace the default violation message with the negated one
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate(
                        "{core.validation.not_starts_with}")
                        .addConstraintViolation();
            }
            return isValid;
        } else {
            // Null passes; a null check is left to other constraints.
            return true;
        }
    }

}

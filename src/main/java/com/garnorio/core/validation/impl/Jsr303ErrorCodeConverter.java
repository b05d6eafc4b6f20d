/*
 * Maps the message templates of standard and provider-specific constraints to the project's own
 * message codes. The table holds thirteen javax.validation.constraints templates, two from Apache
 * BVal and seven from Hibernate Validator. AbstractBValValidator passes each violation's template
 * here to choose the code of its ValidationError, so a mapped constraint produces the project code
 * rather than the provider's template.
 */
package com.garnorio.core.validation.impl;

import com.garnorio.core.message.MessageDefinition;
import com.garnorio.core.validation.i18n.ValidationMessages;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class Jsr303ErrorCodeConverter {
    /**
     * Keys are the literal templates, braces included, as returned by getMessageTemplate. The BVal
     * and Hibernate Email templates both map to VALIDATION_EMAIL, so either annotation yields the
     * same code. Keys must stay distinct, because ImmutableMap.Builder rejects duplicate keys when
     * build runs, and that happens here as each converter is constructed.
     */
    private final Map<String, MessageDefinition> jsr303Mapping = new ImmutableMap.Builder<String, MessageDefinition>()
            .put("{javax.validation.constraints.Null.message}",
                    ValidationMessages.VALIDATION_NULL)
            .put("{javax.validation.constraints.NotNull.message}",
                    ValidationMessages.VALIDATION_NOTNULL)
            .put("{javax.validation.constraints.AssertTrue.message}",
                    ValidationMessages.VALIDATION_ASSERTTRUE)
            .put("{javax.validation.constraints.AssertFalse.message}",
                    ValidationMessages.VALIDATION_ASSERTFALSE)
            .put("{javax.validation.constraints.Min.message}",
                    ValidationMessages.VALIDATION_MIN)
            .put("{javax.validation.constraints.Max.message}",
                    ValidationMessages.VALIDATION_MAX)
            .put("{javax.validation.constraints.Size.message}",
                    ValidationMessages.VALIDATION_SIZE)
            .put("{javax.validation.constraints.Digits.message}",
                    ValidationMessages.VALIDATION_DIGITS)
            .put("{javax.validation.constraints.Past.message}",
                    ValidationMessages.VALIDATION_PAST)
            .put("{javax.validation.constraints.Future.message}",
                    ValidationMessages.VALIDATION_FUTURE)
            .put("{javax.validation.constraints.Pattern.message}",
                    ValidationMessages.VALIDATION_PATTERN)
            .put("{javax.validation.constraints.DecimalMax.message}",
                    ValidationMessages.VALIDATION_DECIMALMAX)
            .put("{javax.validation.constraints.DecimalMin.message}",
                    ValidationMessages.VALIDATION_DECIMALMIN)
            .put("{org.apache.bval.constraints.NotEmpty.message}",
                    ValidationMessages.VALIDATION_NOTEMPTY)
            .put("{org.apache.bval.constraints.Email.message}",
                    ValidationMessages.VALIDATION_EMAIL)
            .put("{org.hibernate.validator.constraints.CreditCardNumber.message}",
                    ValidationMessages.VALIDATION_CREDITCARDNUMBER)
            .put("{org.hibernate.validator.constraints.Email.message}",
                    ValidationMessages.VALIDATION_EMAIL)
            .put("{org.hibernate.validator.constraints.Length.message}",
                    ValidationMessages.VALIDATION_LENGTH)
            .put("{org.hibernate.validator.constraints.NotBlank.message}",
                    ValidationMessages.VALIDATION_NOTBLANK)
            .put("{org.hibernate.validator.constraints.SafeHtml.message}",
                    ValidationMessages.VALIDATION_SAFEHTML)
            .put("{org.hibernate.validator.constraints.ScriptAssert.message}",
                    ValidationMessages.VALIDATION_SCRIPTASSERT)
            .put("{org.hibernate.validator.constraints.URL.message}",
                    ValidationMessages.VALIDATION_URL)
            .build();

    public String convert(String code) {
        MessageDefinition mapped = jsr303Mapping.get(code);
        // An unmapped template, such as a custom constraint's, is returned as is and becomes the
        // code itself; for example {javax.validation.constraints.Min.message} yields the code of
        // VALIDATION_MIN.
        return mapped == null ? code : mapped.getCode();
    }

}

/*
 * Signals that a registration attribute failed a check, carrying the attribute name, the value
 * found and, when known, the licensed value. Both public constructors funnel into the protected
 * one, which validates and stores the fields.
 */
package com.garnorio.core.security.registration.api;

import com.garnorio.core.message.MessageValue;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public class AttributeException extends RegistrationException {
    private final String attributeName;
    private final Optional<Long> licensedValue;
    private final Long actualValue;

    public AttributeException(MessageValue messageValue, String attributeName, long actualValue) {
        // No licensed value is passed, so getLicensedValue returns an absent Optional.
        this(messageValue, attributeName, Long.valueOf(actualValue), null);
    }

    public AttributeException(MessageValue messageValue, String attributeName, long actualValue, long licensedValue) {
        this(messageValue, attributeName, Long.valueOf(actualValue), Long.valueOf(licensedValue));
    }

    protected AttributeException(final MessageValue messageValue, final String attributeName, final Long actualValue, final Long licensedValue) {
        super(messageValue);

        // A blank name or null actual value throws IllegalArgumentException after the superclass
        // is built; a null licensed value is allowed and becomes absent.
        Preconditions.checkArgument(StringUtils.isNotBlank(attributeName), "Attribute name must not be blank.");
        Preconditions.checkArgument(actualValue != null, "Actual value must be initialized.");

        this.attributeName = attributeName;
        this.actualValue = actualValue;
        this.licensedValue = Optional.fromNullable(licensedValue);
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Long getActualValue() {
        return actualValue;
    }

    public Optional<Long> getLicensedValue() {
        return licensedValue;
    }

}

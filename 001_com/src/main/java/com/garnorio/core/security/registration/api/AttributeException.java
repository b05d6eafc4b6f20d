/*
 * Exception carrying a named attribute with its actual value and, optionally, a licensed value;
 * both public constructors turn their primitives into Long and pass them to the protected one,
 * which validates and stores them.
 */
package com.garnorio.core.security.registration.api;

import com.garnorio.core.message.MessageValue;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class AttributeException extends RegistrationException {
    private static final long serialVersionUID = 1L;

    private final String attributeName;

    private final Optional<Long> licensedValue;

    private final Long actualValue;

    /**
     * No licensed value is passed on, so for example ("users", 12) leaves getLicensedValue empty.
     */
    public AttributeException(MessageValue messageValue, String attributeName, long actualValue) {
        this(messageValue, attributeName, Long.valueOf(actualValue), null);
    }

    public AttributeException(MessageValue messageValue, String attributeName, long actualValue, long licensedValue) {
        this(messageValue, attributeName, Long.valueOf(actualValue), Long.valueOf(licensedValue));
    }

    /**
     * The name must be non-blank and the actual value non-null, or IllegalArgumentException is
     * thrown; a null licensed value becomes an empty Optional, so getLicensedValue never returns
     * null.
     */
    protected AttributeException(MessageValue messageValue, String attributeName, Long actualValue, Long licensedValue) {
        super(messageValue);

        Preconditions.checkArgument(StringUtils.isNotBlank(attributeName), "Attribute name must not be blank.");
        Preconditions.checkArgument(actualValue != null, "Actual value must be initialized.");

        this.attributeName = attributeName;
        this.actualValue = actualValue;

        this.licensedValue = Optional.ofNullable(licensedValue);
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

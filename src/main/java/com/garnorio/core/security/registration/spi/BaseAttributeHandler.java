/*
 * Binds one attribute name to a checker, so subclasses only supply getCurrentValue. The
 * no-argument methods read that value and pass it to their long-argument forms, which forward the
 * name and value to the checker and return its result unchanged.
 */
package com.garnorio.core.security.registration.spi;

import com.garnorio.core.security.registration.api.AttributeResult;
import com.garnorio.core.security.registration.api.IAttributeChecker;
import com.garnorio.core.security.registration.api.IAttributeHandler;

/**
 * Handler of one registration attribute: subclasses supply the current value, the checker judges
 * it against the attribute's limit.
 */
public abstract class BaseAttributeHandler implements IAttributeHandler {
    private final String attributeName;

    private final IAttributeChecker attributeChecker;

    protected BaseAttributeHandler(final String attributeName, final IAttributeChecker attributeChecker) {
        this.attributeName = attributeName;
        this.attributeChecker = attributeChecker;
    }

    @Override
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * The value is read on every call, so each check sees the latest value rather than one fixed
     * at construction.
     */
    @Override
    public AttributeResult isAttributeValueValid() {
        return isAttributeValueValid(getCurrentValue());
    }

    /**
     * Lets a caller test a value of its own instead of the subclass's current value.
     */
    @Override
    public AttributeResult isAttributeValueValid(final long currentValue) {
        return attributeChecker.isAttributeValueValid(attributeName, currentValue);
    }

    @Override
    public AttributeResult checkAttributeValue() {
        return checkAttributeValue(getCurrentValue());
    }

    /**
     * Same forwarding as the validity test but to the checker's check method; any difference
     * between the two lies in the checker.
     */
    @Override
    public AttributeResult checkAttributeValue(final long currentValue) {
        return attributeChecker.checkAttributeValue(attributeName, currentValue);
    }
}

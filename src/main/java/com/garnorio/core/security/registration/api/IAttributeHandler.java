/*
 * Handles one attribute, checking either its own current value or a value supplied by the caller.
 */
package com.garnorio.core.security.registration.api;

public interface IAttributeHandler {
	public String getAttributeName();

	AttributeResult isAttributeValueValid();

	AttributeResult isAttributeValueValid(long currentValue);

	AttributeResult checkAttributeValue();

	AttributeResult checkAttributeValue(long currentValue);

	long getCurrentValue();

}

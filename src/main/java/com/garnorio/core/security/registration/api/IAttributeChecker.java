/*
 * Checks a value for a named attribute and returns an AttributeResult describing it.
 */
package com.garnorio.core.security.registration.api;

public interface IAttributeChecker {
	AttributeResult isAttributeValueValid(String attributeName, long value);

	AttributeResult checkAttributeValue(String attributeName, long value);

}

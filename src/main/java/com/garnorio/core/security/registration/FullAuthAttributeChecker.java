/*
 * Grants every attribute without limit: both checks build a result that reports valid, unlimited
 * and a hard value of -1, echoing back the name and value given.
 */
package com.garnorio.core.security.registration;

import com.garnorio.core.security.registration.api.AttributeResult;
import com.garnorio.core.security.registration.api.IAttributeChecker;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public class FullAuthAttributeChecker implements IAttributeChecker {

	/**
	 * No argument checks here, so a blank name or negative value still gives a valid result.
	 */
	@Override
	public AttributeResult isAttributeValueValid(String attributeName,
			long value) {
		return new FullAuthAttributeResult(attributeName, value);
	}

	@Override
	public AttributeResult checkAttributeValue(String attributeName, long value) {
		// A blank name or negative value throws IllegalArgumentException; e.g. ("users", 5) gives
		// a valid unlimited result with value 5, while ("users", -1) throws.
		Preconditions.checkArgument(
				StringUtils.isNotBlank(attributeName),
				"Attribute name must be initialized.");
		Preconditions.checkArgument(value >= 0,
				"Value must be greater than or equal to 0.");
		return new FullAuthAttributeResult(attributeName, value);
	}

	private static class FullAuthAttributeResult implements AttributeResult {
		private final String attributeName;
		private final long value;

		public FullAuthAttributeResult(final String attributeName,
				final long value) {
			this.attributeName = attributeName;
			this.value = value;
		}

		public String getAttributeName() {
			return attributeName;
		}

		@Override
		public Optional<Long> getHardValue() {
			// The same -1 comes back whatever value was checked.
			return Optional.of(-1L);
		}

		public long getValue() {
			return value;
		}

		public boolean isValid() {
			return true;
		}

		public Optional<Boolean> isUnlimited() {
			return Optional.of(Boolean.TRUE);
		}

		@Override
		public String toString() {
			// omitNullValues drops the name when it is null, which only the unchecked path can
			// produce.
			return Objects.toStringHelper(this).omitNullValues()
					.add("Attribute name", attributeName)
					.add("Value", value).toString();
		}
	}

}

/*
 * Outcome of checking one named attribute value: its validity, value, optional hard limit and
 * unlimited flag.
 */
package com.garnorio.core.security.registration.api;

import com.google.common.base.Optional;

public interface AttributeResult {
	public String getAttributeName();

	public Optional<Long> getHardValue();

	public long getValue();

	public boolean isValid();

	public Optional<Boolean> isUnlimited();
}

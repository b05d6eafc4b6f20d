/*
 * Pairs a vote's decision with an optional exception to use in place of the default when access is
 * denied. Both fields are checked non-null at construction, so a result always has a decision and
 * an Optional, absent when no custom exception applies.
 */
package com.garnorio.core.security.api;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Objects;

public class SecurityDecisionResult {
    private final SecurityDecision securityDecision;
    private final Optional<RuntimeException> customAccessDeniedException;

    public SecurityDecisionResult(final SecurityDecision securityDecision) {
        this(securityDecision, Optional.<RuntimeException> absent());
    }

    public SecurityDecisionResult(final SecurityDecision securityDecision, final Optional<RuntimeException> customAccessDeniedException) {
        // Preconditions.checkArgument throws IllegalArgumentException, so a null decision or a
        // null Optional fails here rather than later.
        Preconditions.checkArgument(securityDecision != null, "Security decision must be initialized.");
        Preconditions.checkArgument(customAccessDeniedException != null, "Custom access denied exception must be initialized.");
        this.securityDecision = securityDecision;
        this.customAccessDeniedException = customAccessDeniedException;
    }

    /**
     * @return the securityDecision
     */
    public SecurityDecision getSecurityDecision() {
        return securityDecision;
    }

    public Optional<RuntimeException> getCustomAccessDeniedException() {
        return customAccessDeniedException;
    }

    @Override
    public int hashCode() {
        return Objects.hash(securityDecision, customAccessDeniedException);
    }

    @Override
    public boolean equals(final Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        // Comparing getClass means a subclass instance is never equal to a plain result.
        if ((null == otherObject) || (getClass() != otherObject.getClass())) {
            return false;
        }
        final SecurityDecisionResult otherSecurityDecisionResult = (SecurityDecisionResult) otherObject;
        // RuntimeException does not override equals, so two results holding different exception
        // instances compare unequal even with the same decision.
        return Objects.equals(this.securityDecision, otherSecurityDecisionResult.getSecurityDecision())
                && Objects.equals(customAccessDeniedException, otherSecurityDecisionResult.getCustomAccessDeniedException());
    }

    @Override
    public String toString() {
        return com.google.common.base.Objects.toStringHelper(this).omitNullValues().add("Security decision", securityDecision)
                .add("Custom access denied exception", customAccessDeniedException).toString();
    }
}

/*
 * Value object pairing a permission stem with an optional scope key. Equality and hashing cover
 * both parts, so it can serve as a map value or key.
 */
package com.garnorio.core.permissions.api;

import com.garnorio.core.entitykey.api.EntityKey;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

/**
 * Captures a permission stem and its optional scope.
 */
public class PermissionStemAndScope {
    private final String stem;

    /**
     * Holds absent rather than null when no scope was given, so callers test presence instead of
     * checking for null.
     */
    private final Optional<EntityKey> scopeEntityKey;

    public PermissionStemAndScope(String typeStem) {
        // Passing null here yields an absent scope through Optional.fromNullable below.
        this(typeStem, null);
    }

    public PermissionStemAndScope(String type, EntityKey scopeEntityKey) {
        this.stem = type;
        this.scopeEntityKey = Optional.fromNullable(scopeEntityKey);
    }

    public String getStem() {
        return stem;
    }

    public Optional<EntityKey> getScopeEntityKey() {
        return scopeEntityKey;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(stem, scopeEntityKey);
    }

    @Override
    public boolean equals(final Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        // The exact-class check means a subclass instance never equals a PermissionStemAndScope,
        // which keeps equals symmetric.
        if (null == otherObject || getClass() != otherObject.getClass()) {
            return false;
        }

        final PermissionStemAndScope other = PermissionStemAndScope.class.cast(otherObject);

        // Two unscoped instances with the same stem are equal, because absent Optionals compare
        // equal.
        return (Objects.equal(stem, other.getStem())) && (Objects.equal(scopeEntityKey, other.getScopeEntityKey()));
    }

    @Override
    public String toString() {
        // Only a null stem can be dropped by omitNullValues, since the scope field always holds an
        // Optional.
        return Objects.toStringHelper(this).omitNullValues().add("stem", stem).add("scopeEntityKey", scopeEntityKey)
                .toString();
    }

}

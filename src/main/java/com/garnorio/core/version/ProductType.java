/*
 * Lists the supported product kinds, each with a display name and a user-agent name, and maps a
 * configured text value to a constant by its enum name.
 */
package com.garnorio.core.version;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public enum ProductType {

    BLACK_DUCK("Black Duck", "Hub"), POLARIS_OSRA("Polaris OSRA", "PolarisOSRA");

    private final String productName;

    private final String userAgentProductName;

    private ProductType(final String productName, final String userAgentProductName) {
        // Null names are rejected at construction, so neither getter ever returns null.
        this.productName = Objects.requireNonNull(productName, "Product name must be initialized.");
        this.userAgentProductName = Objects.requireNonNull(userAgentProductName, "User agent product name must be initialized.");
    }

    public String getProductName() {
        return productName;
    }

    public String getUserAgentProductName() {
        return userAgentProductName;
    }

    /**
     * Blank input never matches. All whitespace is deleted, not just trimmed, before a
     * case-insensitive comparison with the constant name, so " polaris_ OSRA " still matches
     * POLARIS_OSRA.
     */
    public boolean isEquivalent(final String productTypeString) {
        if (StringUtils.isNotBlank(productTypeString)) {
            final String trimmedProductTypeString = StringUtils.deleteWhitespace(productTypeString);
            return name().equalsIgnoreCase(trimmedProductTypeString);
        }
        return false;
    }

    public static ProductType defaultProductType() {
        return BLACK_DUCK;
    }

}

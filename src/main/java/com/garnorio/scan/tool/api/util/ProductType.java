/*
 * Lists the product types as constants, each pairing a display name with a user-agent name.
 * isEquivalent matches a free-form string against a constant's name, and defaultProductType
 * supplies the fallback used when nothing matches.
 */
package com.garnorio.scan.tool.api.util;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public enum ProductType {
    BLACK_DUCK("Black Duck", "Hub");

    private final String productName;

    private final String userAgentProductName;

    ProductType(String productName, String userAgentProductName) {
        this.productName = Objects.requireNonNull(productName, "Product name must be initialized.");
        this.userAgentProductName = Objects.requireNonNull(userAgentProductName, "User agent product name must be initialized.");
    }

    public String getProductName() {
        return productName;
    }

    public String getUserAgentProductName() {
        return userAgentProductName;
    }

    public boolean isEquivalent(String productTypeString) {
        if (StringUtils.isNotBlank(productTypeString)) {
            // Whitespace is removed everywhere, not only at the ends, before a case-insensitive
            // name comparison: "BLACK_ DUCK" and " black_duck " match, but "Black Duck" lacks the
            // underscore and fails.
            String trimmedProductTypeString = StringUtils.deleteWhitespace(productTypeString);
            return name().equalsIgnoreCase(trimmedProductTypeString);
        }
        return false;
    }

    public static ProductType defaultProductType() {
        return ProductType.BLACK_DUCK;
    }
}

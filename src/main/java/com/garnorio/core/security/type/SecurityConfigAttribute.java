/*
 * Wraps an attribute string for Spring Security together with its layer. getAttribute exposes only
 * the string, so code that needs the layer must hold this type and call getSecurityLayer.
 */
package com.garnorio.core.security.type;

import org.springframework.security.access.ConfigAttribute;

/**
 * A security attribute (a feature or permission name) tagged with the layer that checks it.
 */
public class SecurityConfigAttribute implements ConfigAttribute {
    private static final long serialVersionUID = 1L;

    private final SecurityLayer securityLayer;

    private final String attribute;

    public SecurityConfigAttribute(final SecurityLayer securityLayer, final String attribute) {
        this.securityLayer = securityLayer;
        this.attribute = attribute;
    }

    public SecurityLayer getSecurityLayer() {
        return securityLayer;
    }

    @Override
    public String getAttribute() {
        return attribute;
    }

    @Override
    public String toString() {
        // Joins the layer's enum name and the attribute with a colon, as in FEATURE:reports.
        return securityLayer + ":" + attribute;
    }
}

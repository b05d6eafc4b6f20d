/*
 * Lets other code append resource bundle base names to an existing message source, so keys in
 * those bundles resolve through the same lookups.
 */
package com.garnorio.core.message.spring;

import org.springframework.context.MessageSource;
import org.springframework.context.support.AbstractResourceBasedMessageSource;

/**
 * Adds bundles to an existing bundle-based message source.
 */
public class CoreResourceBundleExtension {
    private final MessageSource messageSource;

    public CoreResourceBundleExtension(final MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public void addBaseName(final String basename) {
        // Only resource-based sources keep a list of base names; any other source is rejected.
        if (!(messageSource instanceof AbstractResourceBasedMessageSource)) {
            throw new IllegalArgumentException("Message source does not read resource bundles: " + messageSource);
        }
        ((AbstractResourceBasedMessageSource) messageSource).addBasenames(basename);
    }
}

package com.garnorio.core.message.spring;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Resource bundle message source to which configurations add their bundles one by one.
 */
public class CoreResourceBundleMessageSource extends ResourceBundleMessageSource {

    public void addBaseName(final String basename) {
        addBasenames(basename);
    }

    public Set<String> getBasenames() {
        return getBasenameSet();
    }

    /**
     * Public, so the bundles can be read out whole (see LocalizedMessagesServlet).
     */
    @Override
    public ResourceBundle getResourceBundle(final String basename, final Locale locale) {
        return super.getResourceBundle(basename, locale);
    }
}

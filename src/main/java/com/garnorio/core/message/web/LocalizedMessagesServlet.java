/*
 * Serves the message bundles for the current request's locale as a JavaScript snippet that assigns
 * one JSON object to a global variable. doService calls getProperties, which finds the
 * CoreMessagesConfig bean, walks each basename of its message source and flattens every key into
 * one Properties map. doService then writes that map between a fixed prefix and a trailing
 * semicolon.
 */
package com.garnorio.core.message.web;

import com.garnorio.core.config.CoreMessagesConfig;
import com.garnorio.core.message.spring.CoreResourceBundleMessageSource;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.Assert;
import org.springframework.web.servlet.FrameworkServlet;

/**
 * This servlet returns all localized messages of the app as JSON, wrapped in a JavaScript variable, for use on the Web.
 *
 */
public class LocalizedMessagesServlet extends FrameworkServlet {

    @Override
    protected void doService(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Properties properties = getProperties();
        response.setContentType("text/javascript");

        ObjectMapper mapper = new ObjectMapper();
        // The mapper must leave the servlet stream open after writing the JSON, or the trailing
        // ";" could not be printed to it.
        mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        ServletOutputStream stream = response.getOutputStream();

        // The body comes out as, for example, var appResourceMessages = {"greeting":"Hello"}; so
        // that a page can load it with a script tag.
        stream.print("var appResourceMessages = ");
        mapper.writeValue(stream, properties);
        stream.print(";");

        stream.close();
    }

    private Properties getProperties() {
        CoreMessagesConfig coreMessagesConfig = getWebApplicationContext().getBean(CoreMessagesConfig.class);
        // Looks first in this servlet's own context and then in its parent, so the config may live
        // in the root application context.
        if (coreMessagesConfig == null && (getWebApplicationContext().getParent() != null)) {
            coreMessagesConfig = getWebApplicationContext().getParent().getBean(CoreMessagesConfig.class);
        }

        Assert.notNull(coreMessagesConfig, "Can not locate messages");

        CoreResourceBundleMessageSource sources = coreMessagesConfig.messageSource();
        Properties properties = new Properties();
        for (String basename : sources.getBasenames()) {
            ResourceBundle resourceBundle = sources.getResourceBundle(basename, LocaleContextHolder.getLocale());
            if (resourceBundle != null) {
                Enumeration<String> bundleKeys = resourceBundle.getKeys();
                while (bundleKeys.hasMoreElements()) {
                    String key = bundleKeys.nextElement();
                    String value = resourceBundle.getString(key);
                    // Basenames are merged in their listed order, so when two bundles share a key
                    // the value from the later basename replaces the earlier one.
                    properties.put(key, value);
                }
            }
        }

        return properties;
    }

}

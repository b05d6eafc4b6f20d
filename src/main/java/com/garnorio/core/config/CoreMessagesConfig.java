/*
 * Builds the primary message source from the core bundles and layers bean validation message
 * interpolation on top of it, so validation messages resolve from the same bundles as other
 * messages. A lookup bean combines the interpolator and the source. A static helper lets other
 * configurations add bundle base names to an existing message source.
 */
package com.garnorio.core.config;

import com.garnorio.core.message.impl.MessageLookup;
import com.garnorio.core.message.spring.CoreResourceBundleExtension;
import com.garnorio.core.message.spring.CoreResourceBundleMessageSource;

import javax.validation.MessageInterpolator;

import org.hibernate.validator.messageinterpolation.ResourceBundleMessageInterpolator;
import org.hibernate.validator.spi.resourceloading.ResourceBundleLocator;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.validation.beanvalidation.LocaleContextMessageInterpolator;
import org.springframework.validation.beanvalidation.MessageSourceResourceBundleLocator;

@Configuration
public class CoreMessagesConfig {

    public CoreMessagesConfig() {
        ConfigUtil.logConfig(this);
    }

    @Bean
    public MessageInterpolator messageInterpolator() {
        ResourceBundleLocator locator = new MessageSourceResourceBundleLocator(messageSource());
        // Passing false turns off the interpolator's caching. The outer wrapper then interpolates
        // with the locale from Spring's LocaleContextHolder.
        MessageInterpolator interpolator = new ResourceBundleMessageInterpolator(locator, false);
        MessageInterpolator localeInterpolator = new LocaleContextMessageInterpolator(interpolator);
        return localeInterpolator;
    }

    @Bean
    public MessageLookup messageLookup() {
        return new MessageLookup(messageInterpolator(), messageSource());
    }

    @Bean(name = "messageSource")
    @Primary
    public CoreResourceBundleMessageSource messageSource() {
        CoreResourceBundleMessageSource bean = new CoreResourceBundleMessageSource();

        // Hibernate Validation Messages
        bean.addBaseName("META-INF/i18n/core_validation_messages");
        // Core Page Messages
        bean.addBaseName("META-INF/i18n/core_page_messages");
        // Core Properties Messages
        bean.addBaseName("META-INF/i18n/core_properties_messages");
        // Core Security Messages
        bean.addBaseName("META-INF/i18n/core_security_messages");

        return bean;
    }

    /**
     * Being static, this bean method can run without instantiating the configuration class.
     */
    @Bean
    public static PropertiesPostProcessor propertiesConfigPostProcessor() {
        return new PropertiesPostProcessor();
    }

    /**
     * Wraps the given source in a CoreResourceBundleExtension and adds the base name through it.
     * ConfigurationConfig uses this to append its bundle.
     */
    public static void addBaseName(final MessageSource messageSource, final String name) {
        CoreResourceBundleExtension ext = new CoreResourceBundleExtension(messageSource);
        ext.addBaseName(name);
    }
}

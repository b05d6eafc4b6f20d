package com.garnorio.core.config;

import com.garnorio.core.exception.ExceptionHandler;
import com.garnorio.core.message.IMessageLookup;
import com.garnorio.core.validation.impl.BvalMethodValidationPostProcessor;
import com.garnorio.core.validation.impl.LiteralMessageInterpolator;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import javax.validation.ConstraintValidator;

import org.apache.bval.jsr.ApacheFactoryContext;
import org.apache.bval.jsr.ApacheValidationProvider;
import org.apache.bval.jsr.ApacheValidatorFactory;
import org.apache.bval.jsr.ConstraintDefaults;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

/**
 * Defines a {@link LocalValidatorFactoryBean} to provide model validation.

 */
@Configuration
public class CoreValidationConfig
{

    @Autowired
    private IMessageLookup messageLookup;

    public CoreValidationConfig() {
        ConfigUtil.logConfig(this);
    }

    /**
     * Configures a message source with required i18n message keys, overriding any resource entries with the same key.
     *
     * @param msgSource
     *            a Spring MessageSource implementation to receive i18n message labels
     */
    @SuppressWarnings("static-method")
    @Autowired
    public void setMessages(final MessageSource msgSource) {
        // Message bundles are added by base name. The text this method documents says these
        // entries take precedence over resource entries with the same key.
        CoreMessagesConfig.addBaseName(msgSource, "META-INF/i18n/core_page_messages");
        CoreMessagesConfig.addBaseName(msgSource, "META-INF/i18n/core_properties_messages");
        CoreMessagesConfig.addBaseName(msgSource, "META-INF/i18n/core_validation_messages");
    }

    @Bean
    public ExceptionHandler exceptionHandler() {
        return new ExceptionHandler(messageLookup);
    }
    
    @Bean
    public ValidationExceptionHandler validationExceptionHandler() {
        return new ValidationExceptionHandler(messageLookup);
    }

    /**
     * Returns a {@link LocalValidatorFactoryBean} backed by the Apache BVal provider, using a literal message interpolator.
     *
     * @return a validator implementation
     */
    @Bean
    public LocalValidatorFactoryBean localValidatorFactoryBean() {
        LocalValidatorFactoryBean localValidatorFactoryBean = new LocalValidatorFactoryBean();
        // The explicit provider class is required: addDefaultValidator casts the context to the
        // BVal ApacheFactoryContext and would fail with a ClassCastException under any other
        // provider.
        localValidatorFactoryBean.setProviderClass(ApacheValidationProvider.class);
        localValidatorFactoryBean.setMessageInterpolator(new LiteralMessageInterpolator());

        return localValidatorFactoryBean;
    }

    /**
     * Gives access to method validation. Legal method invocations will be validated and checked for illegal values for any default or registered constraint.
     *
     * @return an instance of the post processor bean.
     */
    @Bean
    public BvalMethodValidationPostProcessor bvalMethodValidationPostProcessor() {
        // validationExceptionHandler() and localValidatorFactoryBean() go through the
        // configuration proxy, so the post processor shares the singleton validator whose defaults
        // addDefaultValidator changes.
        BvalMethodValidationPostProcessor postProc= new BvalMethodValidationPostProcessor(validationExceptionHandler());
        postProc.setValidator(this.localValidatorFactoryBean().getValidator());
        return postProc;
    }

    /**
     * Adds the provided validator class to the list of default validators for the given annotation type. If the validator is already included no change is made.
     * 
     * @param localValidatorFactoryBean
     *            the validator factory bean
     * @param annotationType
     *            the annotation type to set the default for
     * @param validatorClass
     *            the validator classes that should be used for that annotation
     */
    public static void addDefaultValidator(final LocalValidatorFactoryBean localValidatorFactoryBean, final Class<? extends Annotation> annotationType,
            final Class<? extends ConstraintValidator<?, ?>> validatorClass) {
        // Requires a factory bean backed by the BVal provider, as configured in
        // localValidatorFactoryBean.
        ApacheFactoryContext ctx = (ApacheFactoryContext) localValidatorFactoryBean.usingContext();
        ApacheValidatorFactory factory = ctx.getFactory();
        ConstraintDefaults defaultConstraints = factory.getDefaultConstraints();
        @SuppressWarnings("unchecked")
        Class<? extends ConstraintValidator<?, ?>>[] classes = (Class<? extends ConstraintValidator<?, ?>>[]) defaultConstraints
                .getDefaultConstraints().get(annotationType.getName());
        Class<? extends ConstraintValidator<?, ?>>[] newClasses = classes;
        // No defaults exist for this annotation yet, so the validator becomes the only entry.
        if (classes == null) {
            newClasses = new Class[] { validatorClass };
        } else if (!Arrays.asList(classes).contains(validatorClass)) {
            newClasses = new Class[classes.length + 1];
            System.arraycopy(classes, 0, newClasses, 0, classes.length);
            newClasses[classes.length] = validatorClass;
        }
        // The entry is written back even when nothing changed. It is keyed by the annotation's
        // fully qualified class name, matching the lookup above.
        defaultConstraints.getDefaultConstraints().put(annotationType.getName(), newClasses);
    }
}

/*
 * Sets up bean validation for the context: it registers three core message bundles, exposes the
 * generic and validation exception handlers, and builds a validator factory on the Apache BVal
 * provider with a literal message interpolator. That factory's validator is wired into a
 * post-processor that validates method parameters and return values. The static
 * addDefaultValidator lets other configuration append extra ConstraintValidator classes to BVal's
 * default constraint table.
 */
package com.garnorio.core.config;

import com.garnorio.core.exception.ExceptionHandler;
import com.garnorio.core.message.IMessageLookup;
import com.garnorio.core.validation.impl.BvalMethodValidationPostProcessor;
import com.garnorio.core.validation.impl.LiteralMessageInterpolator;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;

import java.lang.annotation.Annotation;

import javax.validation.ConstraintValidator;

import org.apache.bval.jsr303.ApacheFactoryContext;
import org.apache.bval.jsr303.ApacheValidationProvider;
import org.apache.bval.jsr303.ApacheValidatorFactory;
import org.apache.bval.jsr303.ConstraintDefaults;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

@Configuration
public class CoreValidationConfig {
    @Autowired
    private IMessageLookup messageLookup;

    public CoreValidationConfig() {
	ConfigUtil.logConfig(this);
    }

    @Autowired
    public void setMessages(MessageSource msgSource) {
	CoreMessagesConfig.addBaseName(msgSource, "META-INF/i18n/core_page_messages");
	CoreMessagesConfig.addBaseName(msgSource, "META-INF/i18n/core_properties_messages");
	CoreMessagesConfig.addBaseName(msgSource, "META-INF/i18n/core_validation_messages");
    }

    @Bean
    public ExceptionHandler exceptionHandler() {
	ExceptionHandler exceptionHandler = new ExceptionHandler(messageLookup);
	return exceptionHandler;
    }

    @Bean
    public ValidationExceptionHandler validationExceptionHandler() {
	ValidationExceptionHandler validationExceptionHandler = new ValidationExceptionHandler(messageLookup);
	return validationExceptionHandler;
    }

    @Bean
    public LocalValidatorFactoryBean localValidatorFactoryBean() {
	LocalValidatorFactoryBean validatorFactory = new LocalValidatorFactoryBean();
	validatorFactory.setProviderClass(ApacheValidationProvider.class);
	validatorFactory.setMessageInterpolator(new LiteralMessageInterpolator());
	return validatorFactory;
    }

    /**
     * Using this BeanPostProcessor enables other components to use method parameter/return value validation.
     */
    @Bean
    public BvalMethodValidationPostProcessor bvalMethodValidationPostProcessor() {
	BvalMethodValidationPostProcessor postProc = new BvalMethodValidationPostProcessor(validationExceptionHandler());
	// localValidatorFactoryBean() returns the container-managed, already initialized factory.
	// getValidator() therefore yields the BVal validator with the literal interpolator, and the
	// post-processor shares the same factory as any other user of that bean.
	postProc.setValidator(localValidatorFactoryBean().getValidator());
	return postProc;
    }

    /**
     * Precondition: the factory must use the Apache BVal provider, as localValidatorFactoryBean
     * does, or the cast below throws ClassCastException.
     */
    public static void addDefaultValidator(LocalValidatorFactoryBean localValidatorFactoryBean, Class<? extends Annotation> annotationType,
	    Class<? extends ConstraintValidator<?, ?>> validatorClass) {
	// Appends the validator class to the default validators registered for the annotation type
	ApacheFactoryContext ctx = (ApacheFactoryContext) localValidatorFactoryBean.usingContext();
	ApacheValidatorFactory factory = ctx.getFactory();
	ConstraintDefaults defaultConstraints = factory.getDefaultConstraints();
	@SuppressWarnings("unchecked")
	Class<? extends ConstraintValidator<?, ?>>[] classes = (Class[]) defaultConstraints.getDefaultConstraints().get(annotationType.getName());
	Class<? extends ConstraintValidator<?, ?>>[] newClasses;
	// The table is keyed by the annotation's class name. With no entry the result is a one-element
	// array; otherwise it is a copy one element longer, so [A] becomes [A, B]. No duplicate check
	// is made, so adding the same validator twice lists it twice.
	if (classes == null) {
	    newClasses = new Class[] { validatorClass };
	} else {
	    newClasses = new Class[classes.length + 1];
	    System.arraycopy(classes, 0, newClasses, 0, classes.length);
	    newClasses[classes.length] = validatorClass;
	}
	// Writes the longer array back into the same map that was read above, replacing the old entry
	// for that annotation.
	defaultConstraints.getDefaultConstraints().put(annotationType.getName(), newClasses);
    }
}

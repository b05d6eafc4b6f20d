/*
 * Builds a Spring AOP advisor once properties are set, and the inherited post-processor applies it
 * to matching beans, proxying them with an interceptor that receives the validator and handler
 * given here.
 */
package com.garnorio.core.validation.impl;

import javax.validation.Validator;

import org.springframework.aop.framework.autoproxy.AbstractBeanFactoryAwareAdvisingPostProcessor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.validation.annotation.Validated;

/**
 * Proxies beans whose class carries @Validated so each method call has its arguments and return
 * value validated by BVal; violations are thrown as ValidationExceptions.
 */
public class BvalMethodValidationPostProcessor extends AbstractBeanFactoryAwareAdvisingPostProcessor implements InitializingBean {
    private static final long serialVersionUID = 1L;

    private final ValidationExceptionHandler validationExceptionHandler;

    /**
     * Not final because it arrives through setValidator, which Spring calls before
     * afterPropertiesSet; the interceptor takes whatever value is present then.
     */
    private Validator validator;

    public BvalMethodValidationPostProcessor(final ValidationExceptionHandler validationExceptionHandler) {
        this.validationExceptionHandler = validationExceptionHandler;
    }

    public void setValidator(final Validator validator) {
        this.validator = validator;
    }

    @Override
    public void afterPropertiesSet() {
        // The true flag makes the pointcut also match @Validated found on superclasses and
        // interfaces.
        this.advisor = new DefaultPointcutAdvisor(new AnnotationMatchingPointcut(Validated.class, true),
                new BvalMethodValidationInterceptor(validator, validationExceptionHandler));
    }
}

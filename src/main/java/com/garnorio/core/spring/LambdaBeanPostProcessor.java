/*
 * Bean post-processor whose before- and after-initialization steps are functions of bean and bean
 * name; the container uses whatever each function returns in place of the bean.
 */
package com.garnorio.core.spring;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class LambdaBeanPostProcessor implements BeanPostProcessor {
    private final BiFunction<Object, String, Object> beforeBiFunction;

    private final BiFunction<Object, String, Object> afterBiFunction;

    public LambdaBeanPostProcessor(BiFunction<Object, String, Object> beforeBiFunction, BiFunction<Object, String, Object> afterBiFunction) {
        // Both functions are required; a null one throws NullPointerException at construction.
        this.beforeBiFunction = Objects.requireNonNull(beforeBiFunction, "Before bi-function must be initialized.");
        this.afterBiFunction = Objects.requireNonNull(afterBiFunction, "After bi-function must be initialized.");
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return beforeBiFunction.apply(bean, beanName);
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return afterBiFunction.apply(bean, beanName);
    }

    /**
     * Applies the operator only to beans of the given class, passes others through unchanged, and
     * uses identity for the after step; for example an operator on String never sees an Integer
     * bean.
     */
    public static <T> LambdaBeanPostProcessor beforeInitialization(Class<T> beanClass, UnaryOperator<T> unaryOperator) {
        return new LambdaBeanPostProcessor(
                (bean, beanName) -> beanClass.isInstance(bean) ? unaryOperator.apply(beanClass.cast(bean)) : bean,
                (bean, beanName) -> bean);
    }
}

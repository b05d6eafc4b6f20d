/*
 * Base for Spring beans that run one-time setup after the context refreshes: the container injects
 * the bean factory, and the first refresh event after that calls contextRefreshed with it.
 */
package com.garnorio.core.spring;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.Assert;

public abstract class AbstractSpringContextSupport implements ApplicationListener<ContextRefreshedEvent>, BeanFactoryAware {

    private ListableBeanFactory beanFactory;

    // Only the first ContextRefreshedEvent triggers contextRefreshed
    private boolean initialized = false;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // Any other factory type fails with IllegalArgumentException.
        Assert.isInstanceOf(ListableBeanFactory.class, beanFactory, "only ListableBeanFactory");
        this.beanFactory = (ListableBeanFactory) beanFactory;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // An event that arrives before the factory is set is ignored without setting the flag, so
        // a later event can still trigger setup.
        if (beanFactory != null && !initialized) {
            initialized = true;
            contextRefreshed(beanFactory);
        }
    }

    protected abstract void contextRefreshed(ListableBeanFactory beanFactory);
}

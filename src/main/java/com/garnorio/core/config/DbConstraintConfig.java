/*
 * Wires database constraint handling: a registry built on the message lookup, a converter that
 * uses that registry, and aspects for constraint and pageable handling. An anonymous
 * context-support bean finishes the setup once the context is refreshed, by registering every
 * EntityManagerFactory bean with the registry.
 */
package com.garnorio.core.config;

import com.garnorio.core.message.IMessageLookup;
import com.garnorio.core.spring.AbstractSpringContextSupport;
import com.garnorio.core.validation.db.IConstraintRegistry;
import com.garnorio.core.validation.db.impl.DbConstraintAspect;
import com.garnorio.core.validation.db.impl.DbConstraintExceptionConverter;
import com.garnorio.core.validation.db.impl.DbConstraintRegistry;
import com.garnorio.core.validation.db.querydsl.impl.PageableAspect;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;

import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DbConstraintConfig {
    @Autowired
    private IMessageLookup messageLookup;

    @Autowired
    private ValidationExceptionHandler validationExceptionHandler;

    @Bean
    public PageableAspect pageableAspect() {
	PageableAspect pageableAspect = new PageableAspect(validationExceptionHandler);
	return pageableAspect;
    }

    @Bean
    public DbConstraintAspect dbConstraintAspect() {
	// dbConstraintExceptionConverter() and dbConstraintRegistry() return singletons, so the
	// aspect, the converter and the refresh hook all use one registry.
	DbConstraintAspect dbConstraintAspect = new DbConstraintAspect(dbConstraintExceptionConverter());
	return dbConstraintAspect;
    }

    @Bean
    public DbConstraintExceptionConverter dbConstraintExceptionConverter() {
	DbConstraintExceptionConverter dbConstraintExceptionConverter = new DbConstraintExceptionConverter(messageLookup, dbConstraintRegistry());
	return dbConstraintExceptionConverter;
    }

    @Bean
    public IConstraintRegistry dbConstraintRegistry() {
	DbConstraintRegistry dbConstraintRegistry = new DbConstraintRegistry(messageLookup);
	return dbConstraintRegistry;
    }

    @Bean
    public AbstractSpringContextSupport dbConstraintConfigContextSupport() {
	// Registration waits for the refresh so that getBeansOfType sees EntityManagerFactory beans
	// defined in any configuration class.
	AbstractSpringContextSupport contextSupport = new AbstractSpringContextSupport() {
	    @Override
	    protected void contextRefreshed(ListableBeanFactory listableBeanFactory) {
		// getBean by concrete type throws if there is no such bean or more than one.
		DbConstraintRegistry bean = listableBeanFactory.getBean(DbConstraintRegistry.class);
		Map<String, EntityManagerFactory> beansOfType = listableBeanFactory.getBeansOfType(EntityManagerFactory.class);
		// With no EntityManagerFactory beans the map is empty and nothing is registered.
		for (EntityManagerFactory emf : beansOfType.values()) {
		    bean.register(emf);
		}
	    }
	};
	return contextSupport;
    }
}

package com.garnorio.core.config;

import com.garnorio.core.entitykey.impl.EntityTypeRegistry;
import com.garnorio.core.validation.constraint.EntityExists;
import com.garnorio.core.validation.constraint.EntityTypeIn;
import com.garnorio.core.validation.constraint.entityexist.EntityExistsValidator;
import com.garnorio.core.validation.constraint.entityexist.EntityTypeInValidator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

/**
 * Configuration for entity key related things.
 *
 */
@Configuration
public class EntityKeyConfig
{
    public EntityKeyConfig() {
        ConfigUtil.logConfig(this);
    }

    @Autowired
    public void addEntityKeyValidators(final LocalValidatorFactoryBean localValidatorFactoryBean) {
        // Runs as an autowired method once the validator factory bean exists, so the custom
        // constraint validators are registered as BVal defaults for their annotations. Calling it
        // more than once adds no duplicates.
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityExists.class, EntityExistsValidator.class);
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityTypeIn.class, EntityTypeInValidator.class);
    }

    /**
     * To expose the EntityTypeRegistry in all spring components who are looking to get access to EntityTypeRegistry Interface to register their custom
     * EntityTypeInterface implementation to the Spring Context.
     *
     * @return the EntityTypeRegistry
     */
    @Bean
    public EntityTypeRegistry entityTypeRegistry() {
        // A single registry bean that components inject in order to register their own entity type
        // implementations.
        return new EntityTypeRegistry();
    }
}

/*
 * Wires entity-key support into bean validation and exposes the entity type registry. Spring calls
 * the autowired method once the LocalValidatorFactoryBean exists, and that method pairs the
 * EntityExists and EntityTypeIn constraints with a validator for each supported target type. The
 * registry bean is also wrapped in a debug view and handed to the injected DebugGateway.
 */
package com.garnorio.core.config;

import com.garnorio.core.debug.DebugGateway;
import com.garnorio.core.debug.EntityTypeDebugData;
import com.garnorio.core.entitykey.impl.EntityTypeRegistry;
import com.garnorio.core.validation.constraint.EntityExists;
import com.garnorio.core.validation.constraint.EntityExistsValidatorForEntity;
import com.garnorio.core.validation.constraint.EntityExistsValidatorForEntityArray;
import com.garnorio.core.validation.constraint.EntityExistsValidatorForEntityIterable;
import com.garnorio.core.validation.constraint.EntityExistsValidatorForEntityKey;
import com.garnorio.core.validation.constraint.EntityExistsValidatorForEntityKeyArray;
import com.garnorio.core.validation.constraint.EntityExistsValidatorForEntityKeyIterable;
import com.garnorio.core.validation.constraint.EntityExistsValidatorForUUID;
import com.garnorio.core.validation.constraint.EntityExistsValidatorForUUIDArray;
import com.garnorio.core.validation.constraint.EntityExistsValidatorForUUIDIterable;
import com.garnorio.core.validation.constraint.EntityTypeIn;
import com.garnorio.core.validation.constraint.EntityTypeInValidatorForEntity;
import com.garnorio.core.validation.constraint.EntityTypeInValidatorForEntityArray;
import com.garnorio.core.validation.constraint.EntityTypeInValidatorForEntityIterable;
import com.garnorio.core.validation.constraint.EntityTypeInValidatorForEntityKey;
import com.garnorio.core.validation.constraint.EntityTypeInValidatorForEntityKeyArray;
import com.garnorio.core.validation.constraint.EntityTypeInValidatorForEntityKeyIterable;
import com.garnorio.core.validation.constraint.EntityTypeInValidatorForString;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

@Configuration
public class EntityKeyConfig {
    @Autowired
    private DebugGateway debugGateway;

    /**
     * Runs before field injection, so debugGateway is still null when ConfigUtil.logConfig
     * receives this instance.
     */
    public EntityKeyConfig() {
        ConfigUtil.logConfig(this);
    }

    @Autowired
    public void addEntityKeyValidators(LocalValidatorFactoryBean localValidatorFactoryBean) {
        // EntityExists gets nine validators: a single value, an array and an iterable of entity
        // keys, then the same three shapes for entities and for UUIDs. Any new target type for
        // this constraint needs its own call here.
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityExists.class,
                EntityExistsValidatorForEntityKey.class);
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityExists.class,
                EntityExistsValidatorForEntityKeyArray.class);
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityExists.class,
                EntityExistsValidatorForEntityKeyIterable.class);
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityExists.class,
                EntityExistsValidatorForEntity.class);
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityExists.class,
                EntityExistsValidatorForEntityArray.class);
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityExists.class,
                EntityExistsValidatorForEntityIterable.class);
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityExists.class,
                EntityExistsValidatorForUUID.class);
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityExists.class,
                EntityExistsValidatorForUUIDArray.class);
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityExists.class,
                EntityExistsValidatorForUUIDIterable.class);

        // EntityTypeIn gets seven validators: single, array and iterable forms for entities and
        // for entity keys, plus a String form. Unlike EntityExists, it has no UUID validators.
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityTypeIn.class,
                EntityTypeInValidatorForEntity.class);
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityTypeIn.class,
                EntityTypeInValidatorForEntityArray.class);
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityTypeIn.class,
                EntityTypeInValidatorForEntityIterable.class);
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityTypeIn.class,
                EntityTypeInValidatorForEntityKey.class);
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityTypeIn.class,
                EntityTypeInValidatorForEntityKeyArray.class);
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityTypeIn.class,
                EntityTypeInValidatorForEntityKeyIterable.class);
        CoreValidationConfig.addDefaultValidator(localValidatorFactoryBean, EntityTypeIn.class,
                EntityTypeInValidatorForString.class);
    }

    /**
     * The same registry instance is both returned as the bean and wrapped in EntityTypeDebugData,
     * so the debug data works on the same object that the rest of the context receives.
     */
    @Bean
    public EntityTypeRegistry entityTypeRegistry() {
        EntityTypeRegistry registry = new EntityTypeRegistry();
        // Relies on debugGateway having been field-injected, which Spring completes before it
        // invokes any @Bean method on this configuration.
        debugGateway.register(new EntityTypeDebugData(registry));
        return registry;
    }
}

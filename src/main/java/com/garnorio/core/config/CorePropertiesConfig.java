/*
 * Builds the property manager over the Spring environment, with a handler that uses message lookup
 * for property errors. While the manager is built, it reads one boolean property and pushes it
 * into the shared static JSON type validator, so that setting is applied as a side effect of
 * creating this bean.
 */
package com.garnorio.core.config;

import com.garnorio.core.json.JsonTypeValidator;
import com.garnorio.core.message.IMessageLookup;
import com.garnorio.core.properties.PropertyExceptionHandler;
import com.garnorio.core.properties.SpringEnvironmentPropertyManager;
import com.garnorio.core.properties.api.PropertyManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class CorePropertiesConfig
{
    @Autowired
    private Environment environment;

    @Autowired
    private IMessageLookup messageLookup;

    public CorePropertiesConfig() {
        ConfigUtil.logConfig(this);
    }

    /**
     * Spring passes in the handler bean defined below, so it exists before the manager is created.
     */
    @Bean
    public PropertyManager springEnvironmentPropertyManager(final PropertyExceptionHandler propertyExceptionHandler) {
        // Configure the PropertyManager
        PropertyManager springPropertyManager = new SpringEnvironmentPropertyManager(environment, propertyExceptionHandler);

        // Tell the Json Validator whether it should throw an error if encountering invalid types
        boolean setTypeValidationEnforcing = springPropertyManager.getBooleanPropertyValue("BLACKDUCK_JACKSON_VALIDATION_ENFORCING", true);
        // The validator is a static singleton, so this switch affects every JSON type check. An
        // absent property defaults to true, which means enforcing.
        JsonTypeValidator.JSON_TYPE_VALIDATOR.setEnforcing(setTypeValidationEnforcing);

        return springPropertyManager;
    }

    @Bean
    public PropertyExceptionHandler propertyExceptionHandler() {
        return new PropertyExceptionHandler(messageLookup);
    }

}

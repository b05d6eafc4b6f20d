package com.garnorio.core.security.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Parameter level annotation used to indicate the type of entity a specified parameter represents for use with
 * permission annotations. In general the entityType basically is going to be the module (Ex: apps,
 * core, etc..), but in some cases can be a module entity key pair (ex: core:project, catalog:component, search:facet)
 * depending on requirements.
 *
 *
 *
 */
@Target({ ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface SecuredEntity {

    /**
     * Used to define the thing being protected.
     */
    String entityType() default "";

}

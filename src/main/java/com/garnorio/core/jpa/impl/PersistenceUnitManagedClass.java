package com.garnorio.core.jpa.impl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is needed because the post processor reads this annotation with getAnnotation
 * after loading the class.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PersistenceUnitManagedClass {

    /**
     * The names of the persistence units that manage the annotated class.
     */
    String[] persistenceUnitName();

    /**
     * An optional description which is meant to describe managed class behavior
     * and/or the intent of managing it by the corresponding persistence unit.
     */
    String description() default "";
}

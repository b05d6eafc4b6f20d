package com.garnorio.core.validation.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declared on an entity class or field. An empty constraintName together with a type other than
 * NONE lets the registry derive the name from the table, the column and the type suffix.
 */
@Target({ ElementType.TYPE, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DbConstraint {

    /**
     * Name of the DB constraint.
     */
    String constraintName();

    /**
     * Type of the DB constraint.
     */
    DbConstraintType type() default DbConstraintType.NONE;

    /**
     * ErrorCode for the Constraint.
     */
    String errorCode();

    /**
     * Fields which belong to the constraint.
     */
    String[] fields() default {};

}

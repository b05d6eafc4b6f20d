/*
 * Container annotation holding several DbConstraint entries on one class or field, read at runtime
 * alongside a single DbConstraint.
 */
package com.garnorio.core.validation.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DbConstraints {

    /**
     * DB constraints.
     */
    DbConstraint[] value();

}

/*
 * Marks a type or method, with an optional reason; its SOURCE retention keeps it out of class
 * files and runtime.
 */
package com.garnorio.core.security.registration.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.SOURCE)
public @interface NotSecuredFeature {
	String reason() default "";
}

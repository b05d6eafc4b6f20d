package com.garnorio.core.security.registration.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface SecuredFeature {
	/**
	 * @return feature names
	 */
	String[] features();

	/**
	 * @return Description of the feature and how it is being used (optional)
	 */
	String description() default "";
}

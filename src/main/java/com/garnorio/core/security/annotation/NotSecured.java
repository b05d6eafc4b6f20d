package com.garnorio.core.security.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to let static analysis code know that some of the code entry points do not need
 * permissions. For methods that do not need permissions the NotSecured annotation should be added.
 *
 * ALL callable entry into the system should be Secured or NotSecured, this includes rest resources and other
 * services.
 *
 *
 *
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.SOURCE)
public @interface NotSecured {
    // SOURCE retention drops this from class files, so only tools reading source can see the
    // reason.
    String reason() default "";
}

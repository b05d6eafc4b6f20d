package com.garnorio.core.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An EventHandler customizes the dispatching of an event to a target object.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.ANNOTATION_TYPE, ElementType.METHOD })
public @interface EventHandler {
    /**
     * If true, exceptions in this handler will be propagated to the Event
     * System.
     * 
     * @return If true, exceptions in this handler will be propagated to the
     *         Event System.
     */
    boolean propagateExceptions() default false;
}

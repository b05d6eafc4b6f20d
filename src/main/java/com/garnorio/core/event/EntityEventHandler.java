package com.garnorio.core.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An EventHandler that specifically targets genericly typed event handling
 * methods.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
@EventHandler
public @interface EntityEventHandler {
    /**
     * If true, exceptions in this handler will be propagated to the Event
     * System.
     * 
     * @return If true, exceptions in this handler will be propagated to the
     *         Event System.
     */
    boolean propagateExceptions() default false;

    /**
     * An array of interested entity types for this handler. If not specified,
     * all entity types are valid.
     * 
     * @return An array of interested entity types. If not specified, all
     *         entity types are valid.
     */
    String[] entityTypes() default {};

    /**
     * An array of interested actions for this handler. If not specified, all
     * actions are valid.
     * 
     * @return An array of interested actions. If not specified, all
     *         actions are valid.
     */
    String[] actions() default {};
}

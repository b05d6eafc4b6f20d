package com.garnorio.core.event;

/**
 * The event engine receives events and dispatches them to handlers.
 * 
 */
public interface IEventEngine {

    /**
     * Register the specified object with the event bus. For an class to be a
     * valid listener the <em>Class</em> of the object it must have a public
     * method annotated with the {@link EventHandler} or {@link EntityEventHandler}
     * annotation.
     * 
     * @param listener
     *            The listener to register
     */
    void register(Object listener);

    /**
     * Unregister the specified listener object.
     * 
     * @param listener
     *            The listener to unregister
     */
    void unregister(Object listener);

    /**
     * Post an event to all registered interested subscribers.
     * 
     * @param event
     *            The event to post.
     */
    void post(Object event);


}
